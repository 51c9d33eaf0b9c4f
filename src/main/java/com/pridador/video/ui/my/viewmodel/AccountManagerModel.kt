/*
 * Runs WeChat account-link requests on AccountApi and reports each outcome through its own success
 * or error LiveData, exposed by accessor methods. Every call runs on the io scheduler and delivers
 * on the main thread, and a ResultCallback unpacks the reply into onSuccess or onError. bindWechat
 * chains two requests: first the WeChat profile lookup, then the bind itself with the same code,
 * which starts whether the lookup succeeded or not.
 */
package com.pridador.video.ui.my.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import base.common.api.account.AccountApi
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.ThirdInfo
import com.pridador.video.bean.UserInfo
import com.pridador.video.bean.WxUserInfo
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class AccountManagerModel : ViewModel() {

    private val api: AccountApi by lazy { ServiceLocator.create(AccountApi::class.java) }

    /**
     * Nullable, because onSuccess can carry no data, and that null is posted as it is.
     */
    private val thirdInfo = MutableLiveData<ThirdInfo?>()
    private val thirdInfoError = MutableLiveData<HException>()
    /**
     * Only ever set to true, so each emission marks one successful unbind.
     */
    private val unbindSuccess = MutableLiveData<Boolean>()
    private val unbindError = MutableLiveData<HException>()
    /**
     * Non-null: when the lookup returns no data, nothing is posted here.
     */
    private val wxUserInfo = MutableLiveData<WxUserInfo>()
    private val bindResult = MutableLiveData<UserInfo?>()
    private val bindError = MutableLiveData<HException>()

    fun thirdInfo(): LiveData<ThirdInfo?> = thirdInfo

    fun thirdInfoError(): LiveData<HException> = thirdInfoError

    fun unbindSuccess(): LiveData<Boolean> = unbindSuccess

    fun unbindError(): LiveData<HException> = unbindError

    fun wxUserInfo(): LiveData<WxUserInfo> = wxUserInfo

    fun bindResult(): LiveData<UserInfo?> = bindResult

    fun bindError(): LiveData<HException> = bindError

    fun loadThirdInfo(token: String) {
        api.getThirdInfo(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultCallback<ThirdInfo>() {
                override fun onSuccess(data: ThirdInfo?) {
                    thirdInfo.value = data
                }

                override fun onError(e: HException) {
                    thirdInfoError.value = e
                }
            })
    }

    fun unbindWechat(token: String) {
        api.unbindWechat(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    unbindSuccess.value = true
                }

                override fun onError(e: HException) {
                    unbindError.value = e
                }
            })
    }

    // The auth code fetches the WeChat profile (shown after binding), then binds the account.
    fun bindWechat(token: String, code: String) {
        // The code is wrapped in a map under the "major" key, the same body shape that bind sends.
        api.getWxUserInfo(PostJsonBodyBuilder().add("major", hashMapOf("code" to code)).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { bind(token, code) }
            .subscribe(object : ResultCallback<WxUserInfo>() {
                override fun onSuccess(data: WxUserInfo?) {
                    data?.let { wxUserInfo.value = it }
                }

                // A lookup error posts nothing, so only the bind's outcome reaches bindError.
                override fun onError(e: HException) {}
            })
    }

    /**
     * Only called from the terminate hook in bindWechat, so it starts after the profile lookup has
     * finished.
     */
    private fun bind(token: String, code: String) {
        api.bindWechat(token, PostJsonBodyBuilder().add("major", hashMapOf("code" to code)).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultCallback<UserInfo>() {
                override fun onSuccess(data: UserInfo?) {
                    // data may be null and is posted as it is.
                    bindResult.value = data
                }

                override fun onError(e: HException) {
                    bindError.value = e
                }
            })
    }
}
