/*
 * Adds one label per entry of the choices map to a horizontal row. The current mode's label is
 * drawn fully white and the other translucent. select keeps mode and the colours in step and calls
 * the RecordModeListener only when the choice actually changes.
 */
package com.pridador.video.litecamera

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Two record-length choices, 15秒 (mode 2, selected at first) and 60秒 (mode 3); picking the other
 * one reports its mode.
 */
class RecordTimeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var listener: RecordModeListener? = null
    private var mode = 2
    /**
     * mapValues keeps insertion order, so the 15秒 label is added to the left of 60秒. Each label's
     * click passes its own mode to select.
     */
    private val choices = mapOf(2 to "15秒", 3 to "60秒").mapValues { (choiceMode, label) ->
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
            setOnClickListener { select(choiceMode) }
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        choices.values.forEach { addView(it) }
        showSelection()
    }

    fun setOnRecordModeListener(listener: RecordModeListener) {
        this.listener = listener
    }

    private fun select(newMode: Int) {
        // Tapping the label that is already selected returns here, so the listener never hears a
        // repeat.
        if (newMode == mode) return
        mode = newMode
        showSelection()
        listener?.onModeChanged(newMode)
    }

    private fun showSelection() {
        choices.forEach { (choiceMode, view) ->
            view.setTextColor(if (choiceMode == mode) 0xFFFFFFFF.toInt() else 0x99FFFFFF.toInt())
        }
    }

    interface RecordModeListener {
        fun onModeChanged(mode: Int)
    }
}
