/*
 * Receives one load-more page of videos from followed users on the focus screen. It ends the
 * SpringView animation, appends the page to the FocusInfoAdapter with a range insert, and turns
 * the footer to its no-more state once loading is done. An error only ends the animation.
 */
package app.core.feature.ui.focus

import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.liaoinstan.springview.widget.SpringView
import com.pridador.http.HException
import com.pridador.video.bean.FocusInfoData
import com.pridador.video.ui.focus.FocusFragment
import com.pridador.video.ui.focus.adapter.FocusInfoAdapter
import app.core.video.ui.widget.LoadMoreFooter
import common.core.net.ResultCallback

/** Appends a further page of followed users' videos; the footer stops once all `number` are shown. */
class ProductLoadConsumer(private val fragment: FocusFragment) : ResultCallback<FocusInfoData>() {
    override fun onSuccess(data: FocusInfoData?) {
        val refresh = fragment.requireView().findViewById<SpringView>(R.id.spring_focus_product)
        refresh.onFinishFreshAndLoad()
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.rv_focus_product).adapter as FocusInfoAdapter
        if (data != null) {
            // The insert starts at the old size, so rows already shown keep their binding.
            val start = adapter.videos.size
            adapter.videos.addAll(data.list)
            adapter.notifyItemRangeInserted(start, data.list.size)
        }
        // Example: with number 25 and 20 videos shown, a page of 5 gives 25 >= 25, so the footer
        // stops. A null or empty page also stops it.
        if (data == null || data.list.isEmpty() || adapter.videos.size >= data.number.toInt()) {
            refresh.getFooter(LoadMoreFooter::class.java).enabled = false
        }
    }

    override fun onError(e: HException) {
        fragment.requireView().findViewById<SpringView>(R.id.spring_focus_product).onFinishFreshAndLoad()
    }
}
