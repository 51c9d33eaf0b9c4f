/*
 * Stores a clamped percentage and redraws a stroked arc for it on every onDraw.
 */
package com.pridador.video.ui.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring whose arc shows a percentage (0..100), starting at the top and running clockwise.
 */
class CircleProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        color = 0xFFFF2F4C.toInt()
    }
    private val arcBounds = RectF()
    private var percent = 0f

    fun setProgress(percent: Float) {
        // Values outside 0..100 are clamped: 120 draws a full ring and -5 draws nothing.
        this.percent = percent.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The bounds are inset by half the stroke width, so the stroke's outer edge stays inside
        // the view.
        val inset = paint.strokeWidth / 2
        arcBounds.set(inset, inset, width - inset, height - inset)
        // -90° is twelve o'clock, and each percent is 3.6°, so 25 sweeps 90°.
        canvas.drawArc(arcBounds, -90f, percent * 3.6f, false, paint)
    }
}
