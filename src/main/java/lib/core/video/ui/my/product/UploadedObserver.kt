/*
 * Replaces MyProductFragment's grid with the first page of videos fetched after an upload.
 */
package lib.core.video.ui.my.product

import com.cylara.app.R
import com.kennyc.view.MultiStateView
import com.pridador.video.bean.MyProduction
import com.pridador.video.ui.my.fragment.MyProductFragment
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/** After an upload: page 1 replaces the shown videos. */
class UploadedObserver(private val fragment: MyProductFragment) : Observer<MyProduction> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: MyProduction) {
        val adapter = fragment.adapter
        if (adapter == null) {
            // Nothing shown yet: build the grid as a first page does.
            LoadPageObserver(fragment).onNext(t)
            return
        }
        // setItems replaces the whole list rather than appending. pageIndex and the load-more
        // footer are not touched.
        adapter.setItems(t.list)
        fragment.requireView().findViewById<MultiStateView>(R.id.multi_state_view).setViewState(
            if (t.list.isEmpty()) MultiStateView.ViewState.EMPTY else MultiStateView.ViewState.CONTENT)
    }

    /**
     * A failed fetch leaves the current grid as it is.
     */
    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
