// Stand-in for the Pangle (CSJ) ad SDK (not served by any registry): ad loader; every request ends in "no ad".
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class TTAdNative {

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public void loadInteractionExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        Log.i("TTAdNative", "interstitial: no ad");
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(20001, "no ad"));
    }

    public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        Log.i("TTAdNative", "express ad " + adSlot.codeId + ": no ad");
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(20001, "no ad"));
    }
}
