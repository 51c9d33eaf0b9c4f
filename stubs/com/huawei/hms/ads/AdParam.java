// Stand-in for the Huawei Ads SDK (not served by any registry): ad request options.
package com.huawei.hms.ads;

public class AdParam {

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
