// Stand-in for the Huawei Ads SDK (not served by any registry): interstitial ad; every load ends in onAdFailed.
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdParam adParam) {
        // 3 = no ad
        Log.i("HwAds", "interstitial: no ad");
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailed(3));
    }

    public void show(Activity activity) {
        // never loaded, so nothing to show
    }
}
