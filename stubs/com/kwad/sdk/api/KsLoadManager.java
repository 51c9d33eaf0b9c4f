// Stand-in for the Kuaishou ad SDK (not served by any registry): loads ads (always "no ad") and content pages (blank).
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class KsLoadManager {

    public interface InterstitialAdListener {
        void onError(int code, String message);

        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> ads);
    }

    public void loadInterstitialAd(KsScene scene, InterstitialAdListener listener) {
        Log.i("KsAdSDK", "interstitial: no ad");
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(40003, "no ad"));
    }

    public KsContentPage loadContentPage(KsScene scene) {
        return new KsContentPage(scene, null);
    }

    public KsContentPage loadContentPageByPush(KsScene scene, String pushUrl) {
        return new KsContentPage(scene, pushUrl);
    }
}
