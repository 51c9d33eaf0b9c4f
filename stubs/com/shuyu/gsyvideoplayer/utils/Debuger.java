// Stand-in for the GSYVideoPlayer library (not served by any registry): its error log helper.
package com.shuyu.gsyvideoplayer.utils;

import android.util.Log;

public class Debuger {
    public static void printfError(String message) {
        Log.e("GSYVideoPlayer", message);
    }
}
