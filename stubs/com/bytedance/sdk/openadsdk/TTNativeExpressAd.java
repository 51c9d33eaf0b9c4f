// Stand-in for the Pangle (CSJ) ad SDK (not served by any registry): a loaded express ad (the stand-in never loads one).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

public interface TTNativeExpressAd {

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);

        void onAdDismiss();
    }

    void setExpressInteractionListener(AdInteractionListener listener);

    View getExpressAdView();

    void render();

    void showInteractionExpressAd(Activity activity);

    void destroy();
}
