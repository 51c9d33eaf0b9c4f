// Stand-in for the Pangle (CSJ) ad SDK (not served by any registry): description of an ad request.
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    public static class Builder {
        public AdSlot build() {
            return new AdSlot();
        }
    }
}
