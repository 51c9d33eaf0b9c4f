package com.pridador.video.ui.my.activity

import android.view.View
import com.cylara.app.R
import com.kennyc.view.MultiStateView

/** 0 = back, 1 = retry on the error view. */
class FollowedClickListener(private val code: Int, private val a: FollowedActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        when (code) {
            0 -> a.finish()
            1 -> {
                a.findViewById<MultiStateView>(R.id.multi_state_view_followed).setViewState(MultiStateView.ViewState.LOADING)
                a.loadFollowed()
            }
        }
    }
}
