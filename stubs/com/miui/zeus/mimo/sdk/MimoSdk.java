// Stand-in for the Xiaomi mimo ad SDK (not served by any registry): SDK start-up and switches.
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class MimoSdk {

    public static void init(Context context) {
        // nothing to start: the stand-in serves no ads
    }

    public static void setDebugOn(boolean on) {
    }

    public static void setStagingOn(boolean on) {
    }
}
