/*
 * Builds the top-tab pages from a list of MainTopTab entries. A tab's pageNum picks a dedicated
 * fragment for each of the three known page keys. Any other tab gets an IndexTabFragment made from
 * its id and type. Count and titles read the same list, so each position matches one entry.
 */
package app.main.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.core.base.ui.BaseTabPagerAdapter
import app.baidu.video.BaiduVideoFragment
import com.pridador.video.bean.MainTopTab
import com.pridador.video.config.Constant
import com.pridador.video.dy.DYFragment
import com.pridador.video.ks.KSFragment
import com.pridador.video.ui.main.fragment.IndexTabFragment
import java.util.ArrayList

class MainTabPagerAdapter(fm: FragmentManager, private val tabs: ArrayList<MainTopTab>) :
    BaseTabPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val model = tabs[position]
        // Branches are tried in order using string equality, and any unmatched key falls through
        // to else.
        return when {
            model.pageNum == "PAGE_FIND" -> {
                DYFragment()
            }
            model.pageNum == "PAGE_INDEX" -> {
                KSFragment.newInstance(Constant.KSdkID.KSTHEATRES.id)
            }
            model.pageNum == "PAGE_BAIDU" -> {
                BaiduVideoFragment()
            }
            else -> {
                IndexTabFragment.newInstance(model.id, model.type)
            }
        }
    }

    override fun getCount(): Int {
        return tabs.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabs[position].name
    }

}
