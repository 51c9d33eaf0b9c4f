/*
 * Shows InteractItem rows from an ArrayList that the caller passes in and the adapter changes in
 * place. addData appends and announces only the new range, updateItem removes one row, and
 * clearItems empties everything. Each row's delete view hands the row's pushId and its position at
 * tap time to OnActionListener. The caller then passes that same position back to updateItem.
 */
package shared.kit.video.ui.message.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.video.bean.InteractItem
import kotlinx.android.synthetic.main.item_interact.view.*

/**
 * Interaction messages; each row has a delete action reported through OnActionListener.
 */
class InteractAdapter(private val context: Context, private val list: ArrayList<InteractItem>) :
    RecyclerView.Adapter<InteractAdapter.InteractHolder>() {

    private var listener: OnActionListener? = null

    fun setOnActionListener(listener: OnActionListener) {
        this.listener = listener
    }

    fun addData(list: List<InteractItem>) {
        // start is the old size, so appending 3 items to a list of 5 announces positions 5 to 7.
        val start = this.list.size
        this.list.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun getItems(): List<InteractItem>? = list

    // Drops the row after the server has deleted it.
    fun updateItem(position: Int) {
        // position must be in range, or removeAt throws IndexOutOfBoundsException.
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    fun clearItems() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        InteractHolder(LayoutInflater.from(context).inflate(R.layout.item_interact, parent, false))

    override fun onBindViewHolder(holder: InteractHolder, position: Int) {
        holder.itemView.tv_interact_content.text = list[position].content
        // The click listener is set again on every bind, so a recycled holder reports the pushId
        // of the row it now shows.
        holder.itemView.tv_interact_delete.setOnClickListener {
            // The current position, since earlier deletions shift the rows.
            val current = holder.bindingAdapterPosition
            // NO_POSITION means the holder no longer maps to a row, for example while it is being
            // removed, and the tap is ignored.
            if (current != RecyclerView.NO_POSITION) {
                listener?.onAction(list[current].pushId, current)
            }
        }
    }

    class InteractHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnActionListener {
        fun onAction(id: Int, position: Int)
    }
}
