// Stand-in for the MultiStateView library (not served by any registry): shows one of content / loading / error / empty views.
package com.kennyc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.cylara.app.R;

import java.util.EnumMap;
import java.util.Map;

public class MultiStateView extends FrameLayout {

    public enum ViewState { CONTENT, LOADING, ERROR, EMPTY }

    private final EnumMap<ViewState, View> views = new EnumMap<>(ViewState.class);
    private final int loadingLayout;
    private final int emptyLayout;
    private final int errorLayout;
    /**
     * Always starts as CONTENT, because the msv_viewState attribute is not read here, while the
     * library takes the starting state from that attribute.
     */
    private ViewState viewState = ViewState.CONTENT;

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiStateView);
        loadingLayout = a.getResourceId(R.styleable.MultiStateView_msv_loadingView, 0);
        emptyLayout = a.getResourceId(R.styleable.MultiStateView_msv_emptyView, 0);
        errorLayout = a.getResourceId(R.styleable.MultiStateView_msv_errorView, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child written in XML is the content; the state layouts are added beside it.
        if (getChildCount() > 0) views.put(ViewState.CONTENT, getChildAt(0));
        addStateView(ViewState.LOADING, loadingLayout);
        addStateView(ViewState.EMPTY, emptyLayout);
        addStateView(ViewState.ERROR, errorLayout);
        setViewState(viewState);
    }

    private void addStateView(ViewState state, int layout) {
        if (layout == 0) return;
        View view = LayoutInflater.from(getContext()).inflate(layout, this, false);
        addView(view);
        views.put(state, view);
    }

    public ViewState getViewState() {
        return viewState;
    }

    public void setViewState(ViewState state) {
        viewState = state;
        for (Map.Entry<ViewState, View> entry : views.entrySet()) {
            entry.getValue().setVisibility(entry.getKey() == state ? VISIBLE : GONE);
        }
    }

    public View getView(ViewState state) {
        return views.get(state);
    }
}
