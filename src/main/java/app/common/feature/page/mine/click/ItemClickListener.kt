package app.common.feature.page.mine.click

import android.content.Intent
import android.view.View
import com.pridador.video.bean.LikeList
import com.pridador.video.ui.my.adapter.MyListAdapter
import com.pridador.video.ui.other.PlayVideoActivity
import io.reactivex.rxjava3.functions.Consumer

/** Plays the liked video, paging on through the liked list. */
class ItemClickListener(
    private val v: View,
    a: MyListAdapter,
    column: Int,
    private val item: LikeList
) : Consumer<Unit> {
    override fun accept(t: Unit) {
        v.context.startActivity(Intent(v.context, PlayVideoActivity::class.java).apply {
            putExtra("videoId", item.videoId)
            putExtra("collectType", item.collectType)
            putExtra("collectId", item.collectId)
            putExtra("from_page", "liked")
        })
    }
}
