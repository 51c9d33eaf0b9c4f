/*
 * Binds a list of RecFocusData to item_user_row rows showing avatar, name and works count. The
 * followed list reuses this adapter through a type alias. It reads the caller's ArrayList
 * directly, so changes show only after the caller notifies the adapter.
 */
package common.core.app.ui.my.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.imageload.load
import com.pridador.video.bean.RecFocusData
import kotlinx.android.synthetic.main.item_user_row.view.*

/**
 * Fans and followed users: avatar, name and works count of each.
 */
class FansAdapter(val context: Context, val items: ArrayList<RecFocusData>) :
    RecyclerView.Adapter<FansAdapter.FansHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FansHolder(LayoutInflater.from(context).inflate(R.layout.item_user_row, parent, false))

    override fun onBindViewHolder(holder: FansHolder, position: Int) {
        val item = items[position]
        holder.itemView.apply {
            // img_header_default is passed as the placeholder image.
            iv_row_avatar.load(item.collectAvatar, placeholderResId = R.drawable.img_header_default)
            tv_row_name.text = item.collectName
            // e.g. worksNums 12 shows "作品 12".
            tv_row_works.text = "作品 ${item.worksNums}"
        }
    }

    class FansHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
