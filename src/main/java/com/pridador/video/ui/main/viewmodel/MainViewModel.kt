/*
 * Publishes the results of the main screen's server calls as LiveData, each holding a
 * RequestResult around the server's HttpBaseModel reply. Each load method takes a call from the
 * lazily created MainApi and passes it to the shared load helper, which feeds the matching private
 * MutableLiveData. The screen sees only the read-only views. closeCarveUp works differently: it
 * runs on the io scheduler with empty handlers and publishes nothing.
 */
package com.pridador.video.ui.main.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.shared.video.api.MainApi
import com.app.video.ui.base.model.RequestResult
import com.app.video.ui.base.model.load
import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.AwardTip
import com.pridador.video.bean.CarveUpCoin
import com.pridador.video.bean.CarveUpInfo
import com.pridador.video.bean.UnreadMessage
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.RequestBody

class MainViewModel : ViewModel() {

    /**
     * Created on first use, so the ServiceLocator lookup only happens when the first request is
     * made.
     */
    private val api: MainApi by lazy { ServiceLocator.create(MainApi::class.java) }

    private val _carveUpInfoResult = MutableLiveData<RequestResult<HttpBaseModel<CarveUpInfo>>>()
    /**
     * Read-only view of the field above, so observers cannot set values on it.
     */
    val carveUpInfoResult: LiveData<RequestResult<HttpBaseModel<CarveUpInfo>>> = _carveUpInfoResult

    private val _carveUpCoinResult = MutableLiveData<RequestResult<HttpBaseModel<CarveUpCoin>>>()
    val carveUpCoinResult: LiveData<RequestResult<HttpBaseModel<CarveUpCoin>>> = _carveUpCoinResult

    private val _awardTipsResult = MutableLiveData<RequestResult<HttpBaseModel<ArrayList<AwardTip>>>>()
    val awardTipsResult: LiveData<RequestResult<HttpBaseModel<ArrayList<AwardTip>>>> = _awardTipsResult

    private val _unreadMessageResult = MutableLiveData<RequestResult<HttpBaseModel<UnreadMessage>>>()
    val unreadMessageResult: LiveData<RequestResult<HttpBaseModel<UnreadMessage>>> = _unreadMessageResult

    fun loadData(token: String) {
        // The shared load helper delivers the outcome through carveUpInfoResult.
        _carveUpInfoResult.load(api.getCarveUpInfo(token))
    }

    // Asks for the carve-up offer again, e.g. after a login.
    fun refreshData(token: String) {
        loadData(token)
    }

    // Nobody waits for the answer; a failure is dropped.
    fun closeCarveUp(token: String) {
        api.closeCarveUp(token)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    fun receiveCarveUpCoin(token: String, body: RequestBody) {
        // The body is passed on unchanged, and the outcome arrives on carveUpCoinResult.
        _carveUpCoinResult.load(api.receiveCarveUpCoin(token, body))
    }

    fun getAwardTips() {
        // Unlike the other loads here, this one takes no token.
        _awardTipsResult.load(api.getAwardTips())
    }

    fun getUnreadMessage(token: String) {
        _unreadMessageResult.load(api.getUnreadMessage(token))
    }
}
