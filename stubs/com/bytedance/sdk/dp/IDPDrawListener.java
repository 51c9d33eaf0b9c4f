// Stand-in for the Pangle content SDK (DPSdk, not served by any registry): callbacks of the video feed widget.
package com.bytedance.sdk.dp;

import java.util.Map;

public abstract class IDPDrawListener {

    public void onDPRequestFail(int code, String message, Map<String, Object> data) {
    }

    public void onDPPageChange(int position, Map<String, Object> data) {
    }

    public void onDPVideoPlay(Map<String, Object> data) {
    }

    public void onDPVideoOver(Map<String, Object> data) {
    }

    public void onDPVideoPause(Map<String, Object> data) {
    }

    public void onDPVideoCompletion(Map<String, Object> data) {
    }

    public void onDPVideoContinue(Map<String, Object> data) {
    }
}
