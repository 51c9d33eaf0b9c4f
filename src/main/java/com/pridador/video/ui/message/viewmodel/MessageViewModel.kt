/*
 * Wraps two ApiService calls, one listing interactions and one deleting them, as LiveData. Each
 * fetch method feeds its private MutableLiveData through the shared load helper. Observers reach
 * the results through the accessor methods interactResult() and deleteResult(), not through
 * fields.
 */
package com.pridador.video.ui.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.core.video.api.ApiService
import com.app.video.ui.base.model.RequestResult
import com.app.video.ui.base.model.load
import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.InteractData
import common.core.net.ServiceLocator
import okhttp3.RequestBody

class MessageViewModel : ViewModel() {

    /**
     * Created lazily, on the first fetch or delete.
     */
    private val api: ApiService by lazy { ServiceLocator.create(ApiService::class.java) }

    private val interact = MutableLiveData<RequestResult<HttpBaseModel<InteractData>>>()

    private val delete = MutableLiveData<RequestResult<HttpBaseModel<Any>>>()

    fun fetchInteract(token: String, body: RequestBody) {
        interact.load(api.getInteractList(token, body))
    }

    fun interactResult(): LiveData<RequestResult<HttpBaseModel<InteractData>>> = interact

    fun deleteInteract(token: String, body: RequestBody) {
        // The delete reply's payload is typed Any, and its outcome reaches observers through
        // deleteResult().
        delete.load(api.deleteInteract(token, body))
    }

    fun deleteResult(): LiveData<RequestResult<HttpBaseModel<Any>>> = delete
}
