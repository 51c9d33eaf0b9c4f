// Stand-in for the Baidu mobads SDK (not served by any registry): content-feed request options.
package com.baidu.mobads.sdk.api;

public class CPUWebAdRequestParam {

    public static class Builder {
        public Builder setCustomUserId(String userId) {
            return this;
        }

        public Builder addExtra(String key, String value) {
            return this;
        }

        public CPUWebAdRequestParam build() {
            return new CPUWebAdRequestParam();
        }
    }
}
