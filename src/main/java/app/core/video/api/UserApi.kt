/*
 * Retrofit declarations for user pages: followed and fan lists, user and collection details, liked
 * and produced videos, favorite removal and video status. Every call is a POST with a request
 * body. getUserDetail and getUserLikes put the uid into the URL path. getUserLikes,
 * getUserProductions, getCollectionVideos and cancelFavorite send no uToken header.
 */
package app.core.video.api

import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.AuthorTagInfo
import com.pridador.video.bean.FansData
import com.pridador.video.bean.FollowedData
import com.pridador.video.bean.LikeList
import com.pridador.video.bean.MyProduction
import com.pridador.video.bean.OtherUserInfo
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface UserApi {

    @POST("getFollowed")
    fun getFollowed(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<FollowedData>>

    @POST("getFans")
    fun getFans(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<FansData>>

    /**
     * The uid fills {uid} in the path, so the URL differs per user. The token header and the body
     * are still sent.
     */
    @POST("getUserDetail/{uid}")
    fun getUserDetail(
        @Path("uid") uid: Long,
        @Header("uToken") token: String,
        @Body body: RequestBody
    ): Observable<HttpBaseModel<OtherUserInfo>>

    @POST("getCollectDetail")
    fun getCollectDetail(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<AuthorTagInfo>>

    // The liked and production lists come back bare, without the HttpBaseModel envelope.
    @POST("getMyLikes")
    fun getMyLikes(@Header("uToken") token: String, @Body body: RequestBody): Observable<LikeList>

    /**
     * Fetches another user's likes, with the uid in the path and no token header, unlike
     * getMyLikes.
     */
    @POST("getUserLikes/{uid}")
    fun getUserLikes(@Path("uid") uid: Long, @Body body: RequestBody): Observable<LikeList>

    @POST("getMyProductions")
    fun getMyProductions(@Header("uToken") token: String, @Body body: RequestBody): Observable<MyProduction>

    @POST("getUserProductions")
    fun getUserProductions(@Body body: RequestBody): Observable<MyProduction>

    /**
     * Returns the same MyProduction type as the production lists, so one parser handles a
     * collection's videos.
     */
    @POST("getCollectionVideos")
    fun getCollectionVideos(@Body body: RequestBody): Observable<MyProduction>

    @POST("cancelFavorite")
    fun cancelFavorite(@Body body: RequestBody): Observable<HttpBaseModel<Any>>

    @POST("updateVideoStatus")
    fun updateVideoStatus(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>
}
