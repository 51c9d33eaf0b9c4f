/*
 * RecyclerView adapter over a list of RecFocusData owned by the caller. Each row loads the avatar
 * with a default placeholder and shows the name. Only when showFollow is set does it show a follow
 * label. Taps go to the optional listener along with the item and its position.
 */
package app.core.video.ui.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.imageload.load
import com.pridador.video.bean.RecFocusData
import kotlinx.android.synthetic.main.item_focus_grid.view.*

/**
 * Grid of users: avatar and name, and with showFollow also the follow state.
 */
class FocusAdapter(
    private val context: Context,
    val dataList: ArrayList<RecFocusData>,
    private val showFollow: Boolean,
    // The caller's GridLayoutManager already sizes the cells by its span count.
    @Suppress("UNUSED_PARAMETER") spanCount: Int
) : RecyclerView.Adapter<FocusAdapter.FocusHolder>() {

    var itemClickListener: OnItemClickListener? = null

    // dataList is public and read on every call, so a caller that changes it must notify the
    // adapter.
    override fun getItemCount() = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FocusHolder(LayoutInflater.from(context).inflate(R.layout.item_focus_grid, parent, false))

    override fun onBindViewHolder(holder: FocusHolder, position: Int) {
        val item = dataList[position]
        holder.itemView.apply {
            iv_grid_avatar.load(item.collectAvatar, placeholderResId = R.drawable.img_header_default)
            tv_grid_name.text = item.collectName
            tv_grid_follow.visibility = if (showFollow) View.VISIBLE else View.GONE
            // An isCollected of 1 shows 已关注 and any other value shows 关注. The text is set even
            // while the label is hidden.
            tv_grid_follow.text = if (item.isCollected == 1) "已关注" else "关注"
            // Hands over the position as it was at bind time.
            setOnClickListener { itemClickListener?.onItemClick(item, position) }
        }
    }

    class FocusHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(item: RecFocusData, position: Int)
    }
}
