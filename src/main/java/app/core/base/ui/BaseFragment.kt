/*
 * Fragment base that runs initData once per created view, on the first onResume after
 * onViewCreated. It also hands out RxLifecycle transformers tied to the fragment's lifecycle.
 */
package app.core.base.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle4.LifecycleTransformer

open class BaseFragment : Fragment() {

    private val lifecycleProvider = AndroidLifecycle.createLifecycleProvider(this)
    private var dataInitialized = false

    var needReload: Boolean = false

    // Called once per created view, on the first resume after it (lazy loading in pagers).
    open fun initData() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag is cleared for every new view, so a recreated view loads its data again.
        dataInitialized = false
    }

    override fun onResume() {
        super.onResume()
        if (!dataInitialized) {
            // The flag is set before the call, so a resume that happens during initData cannot
            // start it a second time.
            dataInitialized = true
            initData()
        }
    }

    /**
     * Apply this with compose() so a stream ends at the matching lifecycle event of this fragment.
     */
    fun <T> bindToLifecycle(): LifecycleTransformer<T> = lifecycleProvider.bindToLifecycle()
}
