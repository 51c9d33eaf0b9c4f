// Stand-in for the Huawei Ads SDK (not served by any registry): SDK start-up.
package com.huawei.hms.ads;

import android.content.Context;

public class HwAds {

    public static void init(Context context) {
        // nothing to start: the stand-in serves no ads
    }
}
