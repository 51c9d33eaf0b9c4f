// Stand-in for the GSYVideoPlayer library (not served by any registry): a per-key video manager.
package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

public class GSYVideoBaseManager implements GSYVideoViewBridge {

    public void initContext(Context context) {
        // nothing to set up: each player plays in its own VideoView
    }
}
