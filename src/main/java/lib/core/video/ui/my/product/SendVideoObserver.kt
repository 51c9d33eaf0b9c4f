/*
 * Handles the server's reply to a pin or delete request for one video in MyProductFragment's grid.
 */
package lib.core.video.ui.my.product

import com.cylara.app.R
import com.kennyc.view.MultiStateView
import com.pridador.http.HException
import com.pridador.video.ui.my.fragment.MyProductFragment
import common.core.net.ResultCallback

/** A deleted video leaves the grid; a pinned one shows at the top after page 1 is reloaded. */
class SendVideoObserver(
    private val fragment: MyProductFragment,
    private val action: Int,
    private val localVideoIndex: Int
) : ResultCallback<Any>() {
    override fun onSuccess(data: Any?) {
        // Without an adapter there is no grid to change, so the reply is ignored.
        val adapter = fragment.adapter ?: return
        if (action == LoadPageObserver.ACTION_DELETE) {
            // localVideoIndex is the grid position from when the button was pressed, and it must
            // still point at the same video.
            adapter.removeItem(localVideoIndex)
            if (adapter.mList.isEmpty()) {
                fragment.requireView().findViewById<MultiStateView>(R.id.multi_state_view).setViewState(MultiStateView.ViewState.EMPTY)
            }
        } else {
            // pageIndex is reset to 0 so that loadPage starts again from the beginning.
            fragment.pageIndex = 0
            fragment.loadPage()
        }
    }

    override fun onError(e: HException) {
    }
}
