// Stand-in for the Baidu mobads SDK (not served by any registry): the content-feed view, a web page that stays empty and
// reports a load error; pause, resume and destroy go on to that page.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Map;

public class CpuAdView extends RelativeLayout {

    public interface CpuAdViewInternalStatusListener {
        void onAdImpression(String impressionAdNums);

        void onAdClick();

        void onExitLp();

        void onContentImpression(String impressionContentNums);

        void onContentClick();

        void loadDataError(String message);

        void onLpContentStatus(Map<String, Object> data);
    }

    private final CpuAdViewInternalStatusListener listener;
    private final WebView page;

    public CpuAdView(Context context, String appId, int channelId, CPUWebAdRequestParam param,
                     CpuAdViewInternalStatusListener listener) {
        super(context);
        this.listener = listener;
        page = new WebView(context);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void requestData() {
        new Handler(Looper.getMainLooper()).post(() -> listener.loadDataError("no content"));
    }

    public void onDestroy() {
        page.destroy();
    }

    public void onPause() {
        page.onPause();
    }

    public void onResume() {
        page.onResume();
    }
}
