package com.app.video.ui.base.model

import androidx.lifecycle.MutableLiveData
import com.pridador.http.HException
import com.pridador.http.HttpBaseModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

// Runs the call on io and posts Success(model) here on the main thread, or Error for a failed call or a refused
// answer (retCode < 0, with the server's message).
internal fun <T : HttpBaseModel<*>> MutableLiveData<RequestResult<T>>.load(call: Observable<T>) {
    call.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            value = if (it.retCode < 0) RequestResult.Error(HException(it.retCode, it.retMsg)) else RequestResult.Success(it)
        }, { value = RequestResult.Error(it) })
}
