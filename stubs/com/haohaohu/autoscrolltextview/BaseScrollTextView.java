// Stand-in for the AutoScrollTextView library (not served by any registry): shows a list of texts one after another.
package com.haohaohu.autoscrolltextview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.ArrayList;

public abstract class BaseScrollTextView extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = this::showNext;
    private ArrayList<String> texts = new ArrayList<>();
    private MarqueeTextView textView;
    private int index;
    private OnItemClickListener listener;

    public BaseScrollTextView(Context context) {
        this(context, null);
    }

    public BaseScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(index);
        });
    }

    public abstract MarqueeTextView makeTextView();

    public void setTextList(ArrayList<String> list) {
        texts = list;
    }

    /** Shows the first text, then the next one every 3 s, round and round. */
    public void startAutoScroll() {
        if (textView == null) {
            textView = makeTextView();
            addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        }
        handler.removeCallbacks(next);
        index = -1;
        showNext();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void showNext() {
        if (texts.isEmpty()) return;
        index = (index + 1) % texts.size();
        textView.setText(texts.get(index));
        handler.postDelayed(next, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(next);
    }
}
