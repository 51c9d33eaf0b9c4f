/*
 * Maps each bottom-bar position to a new fragment, chosen by the action code of the BottomGuidance
 * at that index. Any unknown code gives a blank Fragment. The page count comes from the
 * constructor and not from the list, so it must not exceed the list's size. Otherwise getItem
 * indexes past the end of guidances.
 */
package app.main.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.core.base.ui.BaseTabPagerAdapter as BasePagerAdapter
import app.message.MessageFragment
import com.pridador.video.bean.BottomGuidance
import com.pridador.video.ui.channel.ChannelFragment
import com.pridador.video.ui.main.fragment.IndexFragment
import com.pridador.video.ui.my.fragment.MyFragment
import com.pridador.video.ui.task.TaskFragment
import java.util.ArrayList

class BottomPagerAdapter(
    fm: FragmentManager,
    private val count: Int,
    private val guidances: ArrayList<BottomGuidance>
) :
    BasePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when(guidances[position].action){
            0 -> IndexFragment.newInstance()//首页
            1 -> ChannelFragment.newInstance()//频道
            2 -> TaskFragment.newInstance()//福利
            3 -> MessageFragment.createInstance()//消息
            4 -> MyFragment.newInstance()//我的
            else -> Fragment()
        }
    }

    override fun getCount(): Int {
        return count
    }

}
