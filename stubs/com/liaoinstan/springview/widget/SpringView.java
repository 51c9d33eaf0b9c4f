// Stand-in for the SpringView library (not served by any registry): pull-to-refresh / load-more container with the members this app calls.
package com.liaoinstan.springview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpringView extends FrameLayout {

    /** Header or footer: gives the view SpringView shows (SpringView adds it to itself) and hears when its loading starts and ends. */
    public interface DragHander {
        /**
         * Only getView, onStartAnim and onFinishAnim are ever called here. SpringView also asks
         * its headers and footers for their drag heights and tells them about each step of a drag.
         */
        View getView(LayoutInflater inflater, ViewGroup viewGroup);

        default void onStartAnim() {
        }

        default void onFinishAnim() {
        }
    }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    private final int touchSlop;
    private View contentView;
    private DragHander header;
    private DragHander footer;
    private View headerView;
    private View footerView;
    private Runnable refreshAction;
    private Runnable loadMoreAction;
    private boolean enableHeader = true;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = getChildAt(0);
        // Load-more starts only when a RecyclerView content is scrolled to its end. SpringView
        // itself loads more when the footer is pulled up, which never happens here because only
        // downward pulls are caught.
        if (contentView instanceof RecyclerView) {
            ((RecyclerView) contentView).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) loadMore();
                }
            });
        }
    }

    public void setListener(OnFreshListener listener) {
        refreshAction = listener::onRefresh;
        loadMoreAction = listener::onLoadmore;
    }

    public DragHander getHeader() {
        return header;
    }

    public void setHeader(DragHander header) {
        if (headerView != null) removeView(headerView);
        this.header = header;
        headerView = addDragView(header, Gravity.TOP);
    }

    public DragHander getFooter() {
        return footer;
    }

    public <T extends DragHander> T getFooter(Class<T> type) {
        return type.cast(footer);
    }

    public void setFooter(DragHander footer) {
        if (footerView != null) removeView(footerView);
        this.footer = footer;
        footerView = addDragView(footer, Gravity.BOTTOM);
    }

    public void setEnableHeader(boolean enable) {
        enableHeader = enable;
    }

    /** Ends a running refresh and a running load-more. */
    public void onFinishFreshAndLoad() {
        if (refreshing) {
            refreshing = false;
            header.onFinishAnim();
            springTo(0);
        }
        if (loading) {
            loading = false;
            footer.onFinishAnim();
            footerView.setVisibility(INVISIBLE);
            contentView.setTranslationY(0);
        }
    }

    private View addDragView(DragHander hander, int gravity) {
        View view = hander.getView(LayoutInflater.from(getContext()), this);
        if (view == this) {
            // inflated straight into this view: take it out to lay it out like the others
            view = getChildAt(getChildCount() - 1);
            removeView(view);
        }
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        view.setVisibility(INVISIBLE);
        return view;
    }

    private boolean canPull() {
        return enableHeader && header != null && refreshAction != null && contentView != null
                && !refreshing && !loading;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (canPull() && event.getY() - downY > touchSlop && !contentView.canScrollVertically(-1)) {
                    downY = event.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                pullTo(Math.max(0f, (event.getY() - downY) / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The header view's own height serves as the refresh threshold here, where
                // SpringView uses the drag limit that the header reports.
                if (headerView.getHeight() > 0 && contentView.getTranslationY() >= headerView.getHeight()) {
                    refreshing = true;
                    springTo(headerView.getHeight());
                    header.onStartAnim();
                    refreshAction.run();
                } else {
                    springTo(0);
                }
                break;
        }
        return true;
    }

    private void pullTo(float distance) {
        headerView.setVisibility(VISIBLE);
        headerView.setTranslationY(distance - headerView.getHeight());
        contentView.setTranslationY(distance);
    }

    private void springTo(float distance) {
        contentView.animate().translationY(distance).setDuration(200);
        headerView.animate().translationY(distance - headerView.getHeight()).setDuration(200)
                .withEndAction(() -> {
                    if (!refreshing) headerView.setVisibility(INVISIBLE);
                });
    }

    private void loadMore() {
        if (loading || refreshing || footer == null || loadMoreAction == null) return;
        loading = true;
        footerView.setVisibility(VISIBLE);
        contentView.setTranslationY(-footerView.getHeight());
        footer.onStartAnim();
        loadMoreAction.run();
    }
}
