/*
 * Wraps an RxJava interval as a timer: interval starts the ticks and cancel disposes them.
 */
package common.kit.app.task

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

// Ticks (0, 1, 2, …) on the main thread every period until cancelled.
class RxTimer {

    private var disposable: Disposable? = null

    fun interval(periodMs: Long, callback: Callback) {
        // The first tick comes one period after the call, not at once. Ticks are produced on
        // RxJava's computation scheduler and delivered on the main thread.
        disposable = Observable.interval(periodMs, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { callback.onTick(it) }
    }

    fun cancel() {
        disposable?.dispose()
    }

    interface Callback {
        fun onTick(aLong: Long)
    }
}
