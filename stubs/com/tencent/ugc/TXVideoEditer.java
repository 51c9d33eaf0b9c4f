// Stand-in for the Tencent LiteAV UGC SDK (not served by any registry): the video editor; this app only cancels and releases it.
package com.tencent.ugc;

import android.content.Context;

public class TXVideoEditer {

    /** Generation callbacks; no generate call is offered here, so it is never called. */
    public interface TXVideoGenerateListener {
    }

    public TXVideoEditer(Context context) {
    }

    public void setVideoGenerateListener(TXVideoGenerateListener listener) {
    }

    public void cancel() {
    }

    public void release() {
    }
}
