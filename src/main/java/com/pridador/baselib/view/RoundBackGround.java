/*
 * Builds the button in its constructor: it reads text and textColor from the XML attributes, adds
 * a centred TextView and sets the background. setText and setTextColor take effect at once, and
 * setHasGradient rebuilds the background. The six colour setters only store their value, so call
 * initTextView or setHasGradient afterwards to show them. The background switches between two
 * rounded shapes by pressed state, using either a gradient pair or a solid colour.
 */
package com.pridador.baselib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Rounded button: a FrameLayout holding one centred TextView over a gradient or pure-colour
 * background with normal and pressed states.
 */
public class RoundBackGround extends FrameLayout {

    private final TextView textView;
    private String text = "";
    private int textColor = 0xFFFFFFFF;
    private boolean hasGradient = true;
    /**
     * By default the pressed gradient equals the normal one, so pressing changes nothing until the
     * press colours are set.
     */
    private int gradientNormalStartColor = 0xFFFF1B4F;
    private int gradientNormalEndColor = 0xFFFF7249;
    private int gradientPressStartColor = 0xFFFF1B4F;
    private int gradientPressEndColor = 0xFFFF7249;
    /**
     * The same holds for the solid colours.
     */
    private int pureNormalColor = 0xFFFF1B4F;
    private int purePressColor = 0xFFFF1B4F;

    public RoundBackGround(Context context) {
        this(context, null);
    }

    public RoundBackGround(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sorted attribute ids, as obtainStyledAttributes requires: textColor < text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.text});
        // Index 0 is textColor, matching the array order; without the attribute, the white default
        // stays.
        textColor = a.getColor(0, textColor);
        CharSequence xmlText = a.getText(1);
        // Recycled once both values are read; the TypedArray must not be used after this.
        a.recycle();
        if (xmlText != null) {
            text = xmlText.toString();
        }
        textView = new TextView(context);
        // Gravity.CENTER keeps the wrapped text in the middle of the frame at any size.
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        initTextView();
    }

    public TextView getTextView() {
        return textView;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textColor = color;
        textView.setTextColor(color);
    }

    public void setHasGradient(boolean hasGradient) {
        this.hasGradient = hasGradient;
        applyBackground();
    }

    public void setGradientNormalStartColor(int color) {
        gradientNormalStartColor = color;
    }

    public void setGradientNormalEndColor(int color) {
        gradientNormalEndColor = color;
    }

    public void setGradientPressStartColor(int color) {
        gradientPressStartColor = color;
    }

    public void setGradientPressEndColor(int color) {
        gradientPressEndColor = color;
    }

    public void setPureNormalColor(int color) {
        pureNormalColor = color;
    }

    public void setPurePressColor(int color) {
        purePressColor = color;
    }

    /** Re-applies the text, its colour and the background from the current settings. */
    public void initTextView() {
        textView.setText(text);
        textView.setTextColor(textColor);
        applyBackground();
    }

    private void applyBackground() {
        // The pressed state only appears when the view is clickable, for example after
        // setOnClickListener.
        StateListDrawable states = new StateListDrawable();
        if (hasGradient) {
            // Order matters: the drawable takes the first matching state, and the empty set
            // matches every state, so pressed must go first.
            states.addState(new int[]{android.R.attr.state_pressed}, roundShape(gradientPressStartColor, gradientPressEndColor));
            states.addState(new int[]{}, roundShape(gradientNormalStartColor, gradientNormalEndColor));
        } else {
            // The same colour at both ends gives a flat fill.
            states.addState(new int[]{android.R.attr.state_pressed}, roundShape(purePressColor, purePressColor));
            states.addState(new int[]{}, roundShape(pureNormalColor, pureNormalColor));
        }
        setBackground(states);
    }

    // Left-to-right gradient; the large radius is clamped to half the height, giving round ends.
    private GradientDrawable roundShape(int startColor, int endColor) {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
        shape.setCornerRadius(10000f);
        return shape;
    }
}
