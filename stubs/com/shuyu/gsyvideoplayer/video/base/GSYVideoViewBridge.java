// Stand-in for the GSYVideoPlayer library (not served by any registry): the player's video-manager type.
package com.shuyu.gsyvideoplayer.video.base;

public interface GSYVideoViewBridge {
}
