/*
 * Receives one further page of recommended users on the focus screen. It ends the SpringView
 * animation, appends the users to the RecUserAdapter with a range insert, and disables the footer
 * when nothing more is due. An error only ends the animation.
 */
package app.core.feature.ui.focus

import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.liaoinstan.springview.widget.SpringView
import com.pridador.http.HException
import com.pridador.video.bean.RecUserData
import com.pridador.video.ui.focus.FocusFragment
import com.pridador.video.ui.focus.adapter.RecUserAdapter
import app.core.video.ui.widget.LoadMoreFooter
import common.core.net.ResultCallback

/** Appends a further page of recommended users; the footer stops once all `count` are shown. */
class RecUserLoadConsumer(private val fragment: FocusFragment) : ResultCallback<RecUserData>() {
    override fun onSuccess(data: RecUserData?) {
        val refresh = fragment.requireView().findViewById<SpringView>(R.id.sv_focus_refresh)
        refresh.onFinishFreshAndLoad()
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.rv_user_list).adapter as RecUserAdapter
        if (data != null) {
            // The insert starts at the previous size, so existing rows are not rebound.
            val start = adapter.items.size
            adapter.items.addAll(data.list)
            adapter.notifyItemRangeInserted(start, data.list.size)
        }
        // Example: with count 12 and 10 users shown, a page of 2 gives 12 >= 12, so the footer
        // ends loading. A null or empty page ends it as well.
        if (data == null || data.list.isEmpty() || adapter.items.size >= data.count) {
            refresh.getFooter(LoadMoreFooter::class.java).enabled = false
        }
    }

    override fun onError(e: HException) {
        fragment.requireView().findViewById<SpringView>(R.id.sv_focus_refresh).onFinishFreshAndLoad()
    }
}
