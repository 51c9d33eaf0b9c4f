// Stand-in for the GSYVideoPlayer library (not served by any registry): a player view that plays its url in an android.widget.VideoView.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.cylara.app.R;
import com.shuyu.gsyvideoplayer.GSYVideoBaseManager;

public abstract class GSYBaseVideoPlayer extends FrameLayout {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected int mCurrentState = -1;
    protected int mPlayPosition = -22;
    protected String mPlayTag = "";
    protected RelativeLayout mThumbImageViewLayout;
    protected View mStartButton;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected ImageView mFullscreenButton;
    protected ViewGroup mTextureViewContainer;
    private View thumbImageView;
    private int enlargeImageRes;
    private String url;
    private VideoView videoView;

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        init(context);
    }

    public GSYBaseVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    public void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        mThumbImageViewLayout = findViewById(R.id.thumb);
        mStartButton = findViewById(R.id.start);
        mTopContainer = findViewById(R.id.layout_top);
        mBottomContainer = findViewById(R.id.layout_bottom);
        mFullscreenButton = findViewById(R.id.fullscreen);
        mTextureViewContainer = findViewById(R.id.surface_container);
        mStartButton.setOnClickListener(v -> {
            if (mCurrentState == CURRENT_STATE_PLAYING) onVideoPause();
            else if (mCurrentState == CURRENT_STATE_PAUSE) onVideoResume();
            else startPlayLogic();
        });
        setOnClickListener(v -> onClickUiToggle());
    }

    /**
     * cacheWithPlay and title are ignored here and the url is only stored. GSYVideoPlayer can
     * cache while playing, and its standard player shows the title.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        mCurrentState = CURRENT_STATE_NORMAL;
        return true;
    }

    public void startPlayLogic() {
        if (videoView == null) {
            videoView = new VideoView(getContext());
            mTextureViewContainer.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            videoView.setOnPreparedListener(mp -> {
                if (mCurrentState == CURRENT_STATE_PAUSE) return;
                mCurrentState = CURRENT_STATE_PLAYING;
                startAfterPrepared();
            });
            videoView.setOnCompletionListener(mp -> {
                mCurrentState = CURRENT_STATE_AUTO_COMPLETE;
                onAutoCompletion();
            });
            videoView.setOnErrorListener((mp, what, extra) -> {
                mCurrentState = CURRENT_STATE_ERROR;
                setViewShowState(mThumbImageViewLayout, VISIBLE);
                setViewShowState(mStartButton, VISIBLE);
                return true;
            });
        }
        mCurrentState = CURRENT_STATE_PREPAREING;
        videoView.setVideoURI(Uri.parse(url));
    }

    public void startAfterPrepared() {
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        videoView.start();
    }

    public void onAutoCompletion() {
        setViewShowState(mThumbImageViewLayout, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
    }

    /** Shows or hides the controls. */
    public void onClickUiToggle() {
        int visibility = mBottomContainer != null && mBottomContainer.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
        setViewShowState(mTopContainer, visibility);
        setViewShowState(mBottomContainer, visibility);
        setViewShowState(mStartButton, visibility);
    }

    public void setViewShowState(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    public void onVideoPause() {
        if (videoView != null && (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PREPAREING)) {
            videoView.pause();
            mCurrentState = CURRENT_STATE_PAUSE;
        }
    }

    public void onVideoResume() {
        if (videoView != null && mCurrentState == CURRENT_STATE_PAUSE) {
            mCurrentState = CURRENT_STATE_PLAYING;
            videoView.start();
        }
    }

    public void release() {
        if (videoView != null) {
            videoView.stopPlayback();
            mTextureViewContainer.removeView(videoView);
            videoView = null;
        }
        mCurrentState = CURRENT_STATE_NORMAL;
    }

    public void releaseVideos() {
        release();
    }

    /**
     * Both methods return a fresh player built through the one-Context constructor, with no url
     * and not added to any window, so a subclass without a public (Context) constructor throws
     * IllegalStateException. GSYVideoPlayer instead shows the new player in a small window or full
     * screen and carries the playback on there.
     */
    public GSYBaseVideoPlayer showSmallVideo(Point size, boolean actionBar, boolean statusBar) {
        return newPlayer(getContext());
    }

    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        return newPlayer(context);
    }

    private GSYBaseVideoPlayer newPlayer(Context context) {
        try {
            return getClass().getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean backFromFull(Context context) {
        return false;
    }

    /**
     * Returns a new manager on each call, whereas GSYVideoPlayer returns its one shared manager.
     */
    public GSYVideoViewBridge getGSYVideoManager() {
        return new GSYVideoBaseManager();
    }

    /**
     * Both ids are NO_ID here. GSYVideoPlayer gives the ids it tags its full-screen and
     * small-window players with.
     */
    public int getFullId() {
        return View.NO_ID;
    }

    public int getSmallId() {
        return View.NO_ID;
    }

    public View getThumbImageView() {
        return thumbImageView;
    }

    public void setThumbImageView(View view) {
        thumbImageView = view;
        mThumbImageViewLayout.removeAllViews();
        mThumbImageViewLayout.addView(view);
    }

    public void setRotateViewAuto(boolean rotateViewAuto) {
        // no orientation sensor is followed here
    }

    public String getPlayTag() {
        return mPlayTag;
    }

    public void setPlayTag(String playTag) {
        mPlayTag = playTag;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    public int getEnlargeImageRes() {
        return enlargeImageRes;
    }

    public void setEnlargeImageRes(int res) {
        enlargeImageRes = res;
        mFullscreenButton.setImageResource(res);
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }
}
