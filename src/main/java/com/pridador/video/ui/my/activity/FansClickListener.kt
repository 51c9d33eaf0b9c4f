/*
 * Handles two clicks on the fans list, chosen by code. Code 0 closes the activity. Code 1 switches
 * the fans MultiStateView to loading, then asks the activity to load again.
 */
package com.pridador.video.ui.my.activity

import android.view.View
import com.cylara.app.R
import com.kennyc.view.MultiStateView

/** 0 = back, 1 = retry on the error view. */
class FansClickListener(private val code: Int, private val activity: FansListActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Any code other than 0 or 1 does nothing.
        when (code) {
            0 -> activity.finish()
            1 -> {
                activity.findViewById<MultiStateView>(R.id.multi_state_view_fans).setViewState(MultiStateView.ViewState.LOADING)
                activity.loadFans()
            }
        }
    }
}
