// Stand-in for the GDT (Tencent Youlianghui) ad SDK (not served by any registry): SDK start-up.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {

    public static void init(Context context, String appId) {
        // nothing to start: the stand-in serves no ads
    }
}
