// Stand-in for the Xiaomi mimo ad SDK (not served by any registry): interstitial ad; every load ends in onAdLoadFailed.
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    public interface InterstitialAdLoadListener {
        void onAdLoadSuccess();

        void onAdLoadFailed(int errorCode, String message);
    }

    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoEnd();

        void onAdClosed();

        void onRenderFail(int errorCode, String message);
    }

    public void loadAd(String adId, InterstitialAdLoadListener listener) {
        Log.i("MimoSdk", "interstitial: no ad");
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(-1, "no ad"));
    }

    public void show(Activity activity, InterstitialAdInteractionListener listener) {
        // never loaded, so nothing to show
    }

    public void destroy() {
    }
}
