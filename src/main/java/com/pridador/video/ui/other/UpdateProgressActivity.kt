/*
 * Shows a progress bar that follows the ProgressEvent values posted on the RxBus while this screen
 * is alive.
 */
package com.pridador.video.ui.other

import android.os.Bundle
import app.core.base.bus.RxBus
import com.cylara.app.R
import com.pridador.delegatelib.BaseActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_update_progress.*

class UpdateProgressActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_progress)
        // UpdateService posts from its download thread.
        RxBus.getInstance().toObservable(ProgressEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe {
                pb_update.progress = it.progress
            }
    }

    // progress goes into the bar unchanged, so it must lie within the bar's range.
    class ProgressEvent(val progress: Int)
}
