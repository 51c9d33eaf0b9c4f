/*
 * Shows a row of Bitmap cover frames and lets the user pick exactly one. checkList holds the
 * picked position, so it has zero or one entry. A tap on a cover that is not picked replaces that
 * entry, refreshes the old and new rows with a "check" payload, and reports the new position to
 * listener. getSelectedPosition reads the same list, so callers get -1 until the first tap.
 */
package com.pridador.video.ui.other.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.cylara.app.R
import com.pridador.baselib.view.RoundBackGround
import com.pridador.video.R.id

class VideoCoverAdapter(var context: Context, var covers: MutableList<Bitmap>) : RecyclerView.Adapter<VideoCoverAdapter.CoverHolder>(){

    /**
     * Holds at most one position, because the click handler clears the list before adding.
     */
    private val checkList by lazy { arrayListOf<Int>() }

    var listener: CoverSelectListener? = null



    override fun getItemCount(): Int {
        return covers.size
    }

    // Returns the selected cover position, or -1 when nothing is selected
    fun getSelectedPosition(): Int {
        return if (checkList.isEmpty()) -1 else checkList[0]
    }

    override fun onBindViewHolder(holder: CoverHolder, position: Int) {
        val itemView=holder.itemView
        if (checkList.contains(position)) {
            itemView.findViewById<RoundBackGround>(id.rbg_check_flag).visibility = View.VISIBLE
        } else {
            itemView.findViewById<RoundBackGround>(id.rbg_check_flag).visibility = View.INVISIBLE
        }
        itemView.findViewById<ImageView>(id.iv_video_cover).setImageBitmap(covers[position])
        // Tapping the cover that is already picked does nothing, so a pick cannot be undone.
        // Example: with 2 picked, tapping 5 leaves checkList as [5], refreshes rows 2 and 5, then
        // calls onCoverSelected(5).
        itemView.setOnClickListener {
            if (!checkList.contains(position)) {
                if (checkList.isNotEmpty()) {
                    val previous = checkList[0]
                    checkList.clear()
                    notifyItemChanged(previous, "check")
                }
                checkList.add(position)
                notifyItemChanged(position, "check")
                if (listener!=  null) listener!!.onCoverSelected(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverHolder {
        return CoverHolder(LayoutInflater.from(context).inflate(R.layout.item_upload_cover,parent,false))
    }

    /**
     * When payloads are present, the else branch sets only the check flag's visibility from
     * checkList. When they are empty, the full bind runs.
     */
    override fun onBindViewHolder(holder: CoverHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val itemView=holder.itemView
            if (checkList.contains(position)) {
                itemView.findViewById<RoundBackGround>(id.rbg_check_flag).visibility = View.VISIBLE
            } else {
                itemView.findViewById<RoundBackGround>(id.rbg_check_flag).visibility = View.INVISIBLE
            }
        }
    }


    class CoverHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    interface CoverSelectListener {
        fun onCoverSelected(position: Int)
    }
}
