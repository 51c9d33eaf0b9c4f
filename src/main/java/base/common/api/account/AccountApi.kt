/*
 * Declares the account endpoints: SMS codes, binding and changing the phone, code checks, account
 * cancellation and WeChat binding. Every answer comes in the HttpBaseModel envelope. Calls on the
 * signed-in account carry its token in the uToken header, while sendSmsCode, bindPhone and
 * getWxUserInfo send none.
 */
package base.common.api.account

import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.ThirdInfo
import com.pridador.video.bean.UserInfo
import com.pridador.video.bean.WxUserInfo
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface AccountApi {

    // uuid: Base64 of "<salt>_<phone>_<type>_<salt>"
    @POST("sendSmsCode/{uuid}")
    fun sendSmsCode(@Path("uuid") uuid: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>

    /**
     * Answers with the UserInfo of the bound account, as bindWechat does.
     */
    @POST("bindPhone")
    fun bindPhone(@Body body: RequestBody): Observable<HttpBaseModel<UserInfo>>

    @POST("changePhoneNumber")
    fun changePhoneNumber(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>

    @POST("verifyCode")
    fun verifyCode(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>

    /**
     * Needs both a path uuid, like sendSmsCode, and the account token.
     */
    @POST("cancelAccount/{uuid}")
    fun cancelAccount(
        @Path("uuid") uuid: String,
        @Header("uToken") token: String,
        @Body body: RequestBody
    ): Observable<HttpBaseModel<Any>>

    @POST("getThirdInfo")
    fun getThirdInfo(@Header("uToken") token: String): Observable<HttpBaseModel<ThirdInfo>>

    @POST("unbindWechat")
    fun unbindWechat(@Header("uToken") token: String): Observable<HttpBaseModel<Any>>

    /**
     * Sent without a token; it answers with WxUserInfo.
     */
    @POST("getWxUserInfo")
    fun getWxUserInfo(@Body body: RequestBody): Observable<HttpBaseModel<WxUserInfo>>

    @POST("bindWechat")
    fun bindWechat(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<UserInfo>>

    @POST("updateUserInfo")
    fun updateUserInfo(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>
}
