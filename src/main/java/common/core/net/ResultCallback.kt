package common.core.net

import com.pridador.http.HException
import com.pridador.http.HttpBaseModel
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Splits a server reply into onSuccess (retCode >= 0) and onError (any other code or a failed call).
 */
abstract class ResultCallback<T> : Observer<HttpBaseModel<T>> {

    abstract fun onSuccess(data: T?)

    abstract fun onError(e: HException)

    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: HttpBaseModel<T>) {
        if (t.retCode >= 0) {
            onSuccess(t.data)
        } else {
            onError(HException(t.retCode, t.retMsg))
        }
    }

    final override fun onError(e: Throwable) {
        onError(HException(-1, e.message))
    }

    override fun onComplete() {}
}
