/*
 * Declares the Retrofit endpoints behind the main screens: top tabs, the carve-up reward, award
 * tips, unread messages, the update check and per-tab video lists. Each call returns an Observable
 * of the HttpBaseModel envelope, which load() can turn into a RequestResult. Calls made for a
 * signed-in user send the token in the uToken header.
 */
package app.shared.video.api

import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.AwardTip
import com.pridador.video.bean.CarveUpCoin
import com.pridador.video.bean.CarveUpInfo
import com.pridador.video.bean.MainTabData
import com.pridador.video.bean.MainTopTab
import com.pridador.video.bean.UnreadMessage
import com.pridador.video.bean.UpgradeAppBean
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface MainApi {

    /**
     * Plain GET that carries no token.
     */
    @GET("getTopTabs")
    fun getTopTabs(): Observable<HttpBaseModel<ArrayList<MainTopTab>>>

    @POST("getCarveUpInfo")
    fun getCarveUpInfo(@Header("uToken") token: String): Observable<HttpBaseModel<CarveUpInfo>>

    @POST("closeCarveUp")
    fun closeCarveUp(@Header("uToken") token: String): Observable<HttpBaseModel<Any>>

    /**
     * Takes a JSON body, for example from PostJsonBodyBuilder, and answers with the received
     * CarveUpCoin.
     */
    @POST("receiveCarveUpCoin")
    fun receiveCarveUpCoin(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<CarveUpCoin>>

    @GET("getAwardTips")
    fun getAwardTips(): Observable<HttpBaseModel<ArrayList<AwardTip>>>

    @POST("getUnreadMessage")
    fun getUnreadMessage(@Header("uToken") token: String): Observable<HttpBaseModel<UnreadMessage>>

    // major: versionName (installed)
    @POST("checkUpdate")
    fun checkUpdate(@Body body: RequestBody): Observable<HttpBaseModel<UpgradeAppBean>>

    // major: channelId, type, pageIndex, pageSize
    @POST("getTabVideos")
    fun getTabVideos(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<ArrayList<MainTabData>>>
}
