package com.app.video.ui.base.model

import androidx.lifecycle.MutableLiveData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

// Runs the call on io and posts Success(model) or Error(e) here on the main thread.
internal fun <T : Any> MutableLiveData<RequestResult<T>>.load(call: Observable<T>) {
    call.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ value = RequestResult.Success(it) }, { value = RequestResult.Error(it) })
}
