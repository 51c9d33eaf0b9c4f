package com.pridador.video.ui.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.core.video.api.ApiService
import com.app.video.ui.base.model.RequestResult
import com.app.video.ui.base.model.load
import com.pridador.http.HException
import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.InteractData
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody

class MessageViewModel : ViewModel() {

    private val api: ApiService by lazy { ServiceLocator.create(ApiService::class.java) }

    private val interact = MutableLiveData<RequestResult<HttpBaseModel<InteractData>>>()

    private val delete = MutableLiveData<RequestResult<HttpBaseModel<Any>>>()

    fun fetchInteract(token: String, body: RequestBody) {
        interact.load(api.getInteractList(token, body).checked())
    }

    fun interactResult(): LiveData<RequestResult<HttpBaseModel<InteractData>>> = interact

    fun deleteInteract(token: String, body: RequestBody) {
        delete.load(api.deleteInteract(token, body).checked())
    }

    fun deleteResult(): LiveData<RequestResult<HttpBaseModel<Any>>> = delete

    // A refused request (retCode < 0) reaches the screen as an Error with the server's message.
    private fun <T : Any> Observable<HttpBaseModel<T>>.checked(): Observable<HttpBaseModel<T>> =
        map { if (it.retCode < 0) throw HException(it.retCode, it.retMsg) else it }
}
