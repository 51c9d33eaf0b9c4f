/*
 * A GSYVideoPlayer standard player adapted for previews. It uses its own layout and full-screen
 * and small-window ids, and it hides the start button and the top and bottom bars once playback
 * starts, on tap and on completion. Full-screen exit, release and manager lookup all go through
 * VideoManagerHelper under the key from getKey(), so each position and tag pair gets its own
 * manager.
 */
package com.pridador.video.ui.customview;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cylara.app.R;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

import lib.common.text.util.ReflectionHelper;
import lib.video.player.custom.manager.VideoManagerHelper;

public class PreViewVideoPlayer extends StandardGSYVideoPlayer {

    private final static String TAG = "PreViewVideoPlayer";

    public PreViewVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public PreViewVideoPlayer(Context context) {
        super(context);
    }

    public PreViewVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_pre_video_player;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        RelativeLayout thumbLayout = mThumbImageViewLayout;
        // Show the thumbnail while nothing is playing (unset, idle or error state)
        if (thumbLayout != null &&
                (mCurrentState == -1
                        || mCurrentState == CURRENT_STATE_NORMAL
                        || mCurrentState == CURRENT_STATE_ERROR)) {
            thumbLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    public GSYBaseVideoPlayer showSmallVideo(Point size, boolean actionBar, boolean statusBar) {
        // The cast relies on the base class returning an instance of this class. The start button
        // is hidden and dropped only on the small-window copy, and this player keeps its own
        // button.
        PreViewVideoPlayer videoPlayer = (PreViewVideoPlayer) super.showSmallVideo(size, actionBar, statusBar);
        videoPlayer.mStartButton.setVisibility(GONE);
        videoPlayer.mStartButton = null;
        return videoPlayer;
    }

    @Override
    public void onClickUiToggle () {
        super.onClickUiToggle();
        // After the base toggle runs, the top bar is forced hidden, so a tap never reveals it.
        setViewShowState(mTopContainer, INVISIBLE);
    }

    @Override
    public void onAutoCompletion() {
        super.onAutoCompletion();
        setViewShowState(mBottomContainer, INVISIBLE);
    }

    @Override
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        return super.startWindowFullscreen(context, actionBar, statusBar);
    }

    @Override
    public void startAfterPrepared() {
        super.startAfterPrepared();
        // Once playback begins, the start button and both bars are hidden, even if the base class
        // just showed them.
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mTopContainer, INVISIBLE);
    }

    @Override
    public boolean backFromFull(Context context) {
        // Only the manager stored under this player's key leaves full screen.
        return VideoManagerHelper.exitFullScreen(context, getKey());
    }

    @Override
    public void releaseVideos() {
        // Only the manager under this key is released.
        VideoManagerHelper.releaseManager(getKey());
    }

    @Override
    public GSYVideoViewBridge getGSYVideoManager() {
        // The application context is set on the keyed manager on every lookup, before the same
        // manager is fetched again and returned.
        VideoManagerHelper.getManager(getKey()).initContext(getContext().getApplicationContext());
        return VideoManagerHelper.getManager(getKey());
    }

    @Override
    public int getFullId() {
        return R.id.custom_full_id;
    }

    @Override
    public int getSmallId() {
        return R.id.custom_small_id;
    }
    public String getKey() {
        // If the position is still -22 or the tag is empty, an error is logged, but a key is built
        // and returned anyway. The key is made from the tag name, mPlayPosition and mPlayTag, so
        // two players with equal position and tag share one manager.
        if (mPlayPosition == -22)
            Debuger.printfError(getClass().getSimpleName() + " used getKey() ******* PlayPosition never set. ********");
        if (TextUtils.isEmpty(mPlayTag))
            Debuger.printfError(getClass().getSimpleName() + " used getKey() ******* PlayTag never set. ********");
        return ReflectionHelper.newKeyBuilder("PreViewVideoPlayer").append(mPlayPosition).append(mPlayTag).toString();
    }
}
