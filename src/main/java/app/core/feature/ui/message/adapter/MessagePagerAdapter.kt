package app.core.feature.ui.message.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.core.base.ui.BaseTabPagerAdapter
import com.pridador.video.ui.message.fragment.InteractFragment

/**
 * Message tabs: page 0 is the interaction list; page 1 (notices) has no screen yet and stays blank.
 */
class MessagePagerAdapter(fm: FragmentManager, private val tabs: List<String>) : BaseTabPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment =
        if (position == 0) InteractFragment.create() else Fragment()

    override fun getCount(): Int = tabs.size

    override fun getPageTitle(position: Int): CharSequence = tabs[position]
}
