/*
 * Handles a tap on a liked item, delivered as an RxJava Consumer<Unit>. It starts
 * PlayVideoActivity with the item's videoId, collectType and collectId, plus a from_page extra of
 * "liked".
 */
package app.common.feature.page.mine.click

import android.content.Intent
import android.view.View
import com.pridador.video.bean.LikeList
import com.pridador.video.ui.my.adapter.MyListAdapter
import com.pridador.video.ui.other.PlayVideoActivity
import io.reactivex.rxjava3.functions.Consumer

/** Plays the liked video, paging on through the liked list. */
class ItemClickListener(
    private val view: View,
    adapter: MyListAdapter,
    column: Int,
    private val item: LikeList
) : Consumer<Unit> {
    override fun accept(t: Unit) {
        // The view's context starts the activity, so the player opens over whatever activity hosts
        // the tapped view. The Unit argument carries nothing.
        view.context.startActivity(Intent(view.context, PlayVideoActivity::class.java).apply {
            putExtra("videoId", item.videoId)
            putExtra("collectType", item.collectType)
            putExtra("collectId", item.collectId)
            putExtra("from_page", "liked")
        })
    }
}
