// Stand-in for the AutoScrollTextView library (not served by any registry): one-line text that scrolls when too long.
package com.haohaohu.autoscrolltextview;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }
}
