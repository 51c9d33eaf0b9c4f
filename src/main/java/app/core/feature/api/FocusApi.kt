/*
 * Retrofit declarations for the follow feature. Each call is a POST that sends the user token in
 * the uToken header along with a request body, and returns an Observable of the HttpBaseModel
 * envelope.
 */
package app.core.feature.api

import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.FocusInfoData
import com.pridador.video.bean.RecUserData
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface FocusApi {

    /**
     * searchUsers returns the same RecUserData type as this call.
     */
    @POST("getRecommendUsers")
    fun getRecommendUsers(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<RecUserData>>

    /**
     * ProductLoadConsumer reads the list and number of this result.
     */
    @POST("getFocusProducts")
    fun getFocusProducts(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<FocusInfoData>>

    // major: kw, page
    @POST("searchUsers")
    fun searchUsers(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<RecUserData>>

    // major: collectId, collectType, action (1 follow, 0 unfollow)
    @POST("handleFocus")
    fun handleFocus(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>
}
