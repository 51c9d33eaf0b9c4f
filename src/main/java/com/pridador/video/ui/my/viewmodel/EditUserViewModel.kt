/*
 * Sends one profile update to AccountApi and reports the outcome through two LiveData, one for
 * success and one for HException errors. The request runs on the io scheduler and its callback
 * runs on the main thread, which is why values are set with value rather than postValue.
 */
package com.pridador.video.ui.my.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import base.common.api.account.AccountApi
import com.pridador.http.HException
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.RequestBody

class EditUserViewModel : ViewModel() {

    private val api: AccountApi by lazy { ServiceLocator.create(AccountApi::class.java) }

    private val _successLiveData = MutableLiveData<Any>()
    val successLiveData: LiveData<Any> = _successLiveData

    private val _errorLiveData = MutableLiveData<HException>()
    val errorLiveData: LiveData<HException> = _errorLiveData

    fun updateUserInfo(token: String, body: RequestBody) {
        api.updateUserInfo(token, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    // A null payload becomes Unit, so observers still get a non-null signal on
                    // success.
                    _successLiveData.value = data ?: Unit
                }

                override fun onError(e: HException) {
                    _errorLiveData.value = e
                }
            })
    }
}
