/*
 * Exposes ApiService calls for ads and for channel reporting. getAdInfo feeds the public
 * adInfoResult. fetchSignAdList feeds a private LiveData that is read through signAdListResult().
 * Both go through the shared load helper.
 */
package com.pridador.video.ui.other.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.core.video.api.ApiService
import com.app.video.ui.base.model.RequestResult
import com.app.video.ui.base.model.load
import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.AdInfo
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.RequestBody

class OtherViewModel : ViewModel() {

    /**
     * Created lazily, on the first call that needs the API.
     */
    private val api: ApiService by lazy { ServiceLocator.create(ApiService::class.java) }

    private val _adInfoResult = MutableLiveData<RequestResult<HttpBaseModel<ArrayList<AdInfo>>>>()
    val adInfoResult: LiveData<RequestResult<HttpBaseModel<ArrayList<AdInfo>>>> = _adInfoResult

    /**
     * Same type as adInfoResult but a separate field, so the two ad lists never overwrite each
     * other.
     */
    private val signAdList = MutableLiveData<RequestResult<HttpBaseModel<ArrayList<AdInfo>>>>()

    // Nobody waits for the answer; a failure is dropped.
    fun reportChannel(body: RequestBody) {
        api.reportChannel(body)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    fun getAdInfo(body: RequestBody) {
        _adInfoResult.load(api.getAdInfo(body))
    }

    fun fetchSignAdList(body: RequestBody) {
        signAdList.load(api.getSignAdList(body))
    }

    fun signAdListResult(): LiveData<RequestResult<HttpBaseModel<ArrayList<AdInfo>>>> = signAdList
}
