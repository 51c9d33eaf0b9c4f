/*
 * Puts one page of the user's own videos on MyProductFragment's grid. The fragment's pageIndex
 * must already hold the number of the page that was requested: 1 builds a new adapter and sets it
 * on the recycler view, and any other number appends to the existing one. Each result, success or
 * error, ends the SpringView's refresh or load animation. A failed later page steps pageIndex back
 * by one.
 */
package lib.core.video.ui.my.product

import com.cylara.app.R
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.pridador.video.bean.MyProduction
import com.pridador.video.bean.MyProductionList
import com.pridador.video.ui.my.adapter.MyProductAdapter
import com.pridador.video.ui.my.fragment.MyProductFragment
import app.core.video.ui.widget.LoadMoreFooter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/** Page 1 builds the grid (its pin/delete buttons send the video action); later pages are appended. */
class LoadPageObserver(private val fragment: MyProductFragment) : Observer<MyProduction> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: MyProduction) {
        val list = t.list
        // Page 1 replaces any earlier adapter, so a reload from the top starts a fresh grid rather
        // than appending to it.
        if (fragment.pageIndex == 1) {
            fragment.adapter = MyProductAdapter(fragment.requireContext(), list, fragment.userId, 0, true).also {
                it.listener = object : MyProductAdapter.OnProductActionListener {
                    override fun onTop(product: MyProductionList, position: Int) {
                        MyProductFragment.sendVideoAction(fragment, product, position, ACTION_TOP)
                    }

                    override fun onDelete(product: MyProductionList, position: Int) {
                        MyProductFragment.sendVideoAction(fragment, product, position, ACTION_DELETE)
                    }
                }
            }
            fragment.recyclerView?.adapter = fragment.adapter
            // Only page 1 decides between the empty and content states; later pages never switch
            // back to empty.
            fragment.requireView().findViewById<MultiStateView>(R.id.multi_state_view).setViewState(
                if (list.isEmpty()) MultiStateView.ViewState.EMPTY else MultiStateView.ViewState.CONTENT)
        } else {
            fragment.adapter?.appendItems(list)
        }
        // With pageSize 20, a page of 20 keeps load-more enabled and a page of 7 turns it off.
        fragment.requireView().findViewById<SpringView>(R.id.sv_my_product_refresh).run {
            onFinishFreshAndLoad()
            // A short page is the last one.
            getFooter(LoadMoreFooter::class.java).enabled = list.size >= fragment.pageSize
        }
    }

    override fun onError(e: Throwable) {
        if (fragment.pageIndex == 1) {
            // A failed first page shows the error state; pageIndex stays 1, so the next try asks
            // for page 1 again.
            fragment.requireView().findViewById<MultiStateView>(R.id.multi_state_view).setViewState(MultiStateView.ViewState.ERROR)
        } else {
            // The failed page is asked for again on the next load-more.
            fragment.pageIndex -= 1
        }
        fragment.requireView().findViewById<SpringView>(R.id.sv_my_product_refresh).onFinishFreshAndLoad()
    }

    override fun onComplete() {
    }

    companion object {
        // updateVideoStatus actions: 2 deletes; pinning has no value in the API notes, 1 is used.
        internal const val ACTION_TOP = 1
        /**
         * SendVideoObserver compares against this value to tell a delete from a pin.
         */
        internal const val ACTION_DELETE = 2
    }
}
