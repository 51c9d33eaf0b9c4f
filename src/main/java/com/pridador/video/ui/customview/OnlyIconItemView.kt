package com.pridador.video.ui.customview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem

/**
 * Bottom tab showing only an icon: one image when checked, another when not. It has no badge.
 */
class OnlyIconItemView(context: Context) : BaseTabItem(context) {

    private val icon = ImageView(context)
    private var checkedRes = 0
    private var uncheckedRes = 0

    init {
        icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        addView(icon, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun initialize(checkedRes: Int, uncheckedRes: Int): OnlyIconItemView {
        this.checkedRes = checkedRes
        this.uncheckedRes = uncheckedRes
        icon.setImageResource(uncheckedRes)
        return this
    }

    // On the icon, so the tap reaches this listener instead of the tab bar's own selection.
    fun addClickListener(listener: View.OnClickListener) {
        icon.setOnClickListener(listener)
    }

    override fun setChecked(checked: Boolean) {
        icon.setImageResource(if (checked) checkedRes else uncheckedRes)
    }

    override fun setHasMessage(hasMessage: Boolean) {
    }

    override fun setMessageNumber(number: Int) {
    }
}
