/*
 * Observer of one liked-videos page for MyLikedFragment. On page 1 it installs a fresh
 * MyListAdapter and switches the MultiStateView to the empty or content state. Each result ends
 * the SpringView animation and sets the footer from the page size. An error shows the error state
 * only on page 1.
 */
package app.core.video.ui.my.list

import com.cylara.app.R
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.pridador.video.bean.LikeList
import com.pridador.video.ui.my.adapter.MyListAdapter
import com.pridador.video.ui.my.fragment.MyLikedFragment
import app.core.video.ui.widget.LoadMoreFooter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/** Page 1 builds the grid anew; later pages are appended. */
class LikeListObserver(private val fragment: MyLikedFragment) : Observer<LikeList> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: LikeList) {
        val list = t.likeList
        if (fragment.pageIndex == 1) {
            // The new adapter replaces the old one, so a refresh drops the pages loaded before it.
            fragment.adapter = MyListAdapter(fragment.requireContext(), list)
            fragment.recyclerView?.adapter = fragment.adapter
            fragment.requireView().findViewById<MultiStateView>(R.id.multi_state_view).setViewState(
                if (list.isEmpty()) MultiStateView.ViewState.EMPTY else MultiStateView.ViewState.CONTENT)
        } else {
            fragment.adapter?.appendItems(list)
        }
        // Example: with a pageSize of 20, a page of 20 keeps the footer loading, while a page of 7
        // shows the no-more text.
        fragment.requireView().findViewById<SpringView>(R.id.sv_my_refresh).run {
            onFinishFreshAndLoad()
            // A short page is the last one.
            getFooter(LoadMoreFooter::class.java).enabled = list.size >= fragment.pageSize
        }
    }

    override fun onError(e: Throwable) {
        // On later pages a failure keeps the loaded grid and only stops the animation.
        if (fragment.pageIndex == 1) {
            fragment.requireView().findViewById<MultiStateView>(R.id.multi_state_view).setViewState(MultiStateView.ViewState.ERROR)
        }
        fragment.requireView().findViewById<SpringView>(R.id.sv_my_refresh).onFinishFreshAndLoad()
    }

    override fun onComplete() {
    }
}
