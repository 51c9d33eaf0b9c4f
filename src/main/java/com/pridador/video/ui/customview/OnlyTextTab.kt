/*
 * Inflates a title with a rounded number badge and an oval dot, both red. It keeps hasMessage and
 * messageNumber as state. Each setter stores its value and calls showBadge, which uses both values
 * to decide which of the badge and the dot is visible.
 */
package com.pridador.video.ui.customview

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import com.cylara.app.R
import kotlinx.android.synthetic.main.view_only_text_tab.view.*
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem

/**
 * Bottom tab showing only its title, with a red badge: the unread number (above 99 as "99+"), or
 * a dot when there are messages but no number.
 */
class OnlyTextTab(context: Context, title: String) : BaseTabItem(context) {

    val layoutRoot: View
    private var hasMessage = false
    private var messageNumber = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_only_text_tab, this, true)
        layoutRoot = layout_text_tab_root
        tv_tab_title.text = title
        tv_tab_badge.background = GradientDrawable().apply {
            setColor(BADGE_RED)
            cornerRadius = 8 * resources.displayMetrics.density
        }
        view_tab_dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(BADGE_RED)
        }
        // Starts in the unchecked style: translucent, regular-weight title.
        setChecked(false)
    }

    override fun setChecked(checked: Boolean) {
        tv_tab_title.setTextColor(if (checked) 0xFFFFFFFF.toInt() else 0x99FFFFFF.toInt())
        tv_tab_title.typeface = if (checked) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    override fun setHasMessage(hasMessage: Boolean) {
        this.hasMessage = hasMessage
        showBadge()
    }

    override fun setMessageNumber(number: Int) {
        messageNumber = number
        showBadge()
    }

    private fun showBadge() {
        // The text is set even while the badge is hidden: 150 reads "99+" and 7 reads "7".
        tv_tab_badge.text = if (messageNumber > 99) "99+" else messageNumber.toString()
        // The badge needs both the message flag and a positive count. The dot shows for the flag
        // with a count of zero or less. Without the flag neither shows, whatever the count.
        tv_tab_badge.visibility = if (hasMessage && messageNumber > 0) View.VISIBLE else View.GONE
        view_tab_dot.visibility = if (hasMessage && messageNumber <= 0) View.VISIBLE else View.GONE
    }

    companion object {
        private const val BADGE_RED = 0xFFFF2F4C.toInt()
    }
}
