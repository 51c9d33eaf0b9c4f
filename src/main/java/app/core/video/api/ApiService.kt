/*
 * Retrofit declarations for the video screens: play lists from several sources, comments and
 * replies, likes, interaction messages, ads, upload saving and channel reporting. Every call is a
 * POST with a request body and returns an Observable of HttpBaseModel. Sixteen calls also send the
 * user token in the uToken header. saveVideo, reportChannel, getAdInfo and getSignAdList send
 * none.
 */
package app.core.video.api

import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.AdInfo
import com.pridador.video.bean.CommentsList
import com.pridador.video.bean.InteractData
import com.pridador.video.bean.PlayData
import com.pridador.video.bean.ReplyList
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {

    /**
     * The seven play-list calls share the PlayData result and the same parameters. They differ
     * only in the endpoint that picks the videos.
     */
    @POST("getPlayList")
    fun getPlayList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<PlayData>>

    @POST("getSortedPlayList")
    fun getSortedPlayList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<PlayData>>

    @POST("getFocusPlayList")
    fun getFocusPlayList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<PlayData>>

    @POST("getLikedPlayList")
    fun getLikedPlayList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<PlayData>>

    @POST("getOtherLikedPlayList")
    fun getOtherLikedPlayList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<PlayData>>

    @POST("getProductPlayList")
    fun getProductPlayList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<PlayData>>

    @POST("getAuthorProductPlayList")
    fun getAuthorProductPlayList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<PlayData>>

    /**
     * The comments come back as an ArrayList inside the envelope, not as a paged wrapper.
     */
    @POST("getCommentList")
    fun getCommentList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<ArrayList<CommentsList>>>

    /**
     * The result is a single ReplyList, whereas postBody returns an ArrayList of them.
     */
    @POST("replyComment")
    fun replyComment(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<ReplyList>>

    /**
     * The result is a single CommentsList, unlike the ArrayList from getCommentList.
     */
    @POST("postComment")
    fun postComment(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<CommentsList>>

    // The replies of one comment.
    @POST("postBody")
    fun postBody(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<ArrayList<ReplyList>>>

    // Flat body, the token travels inside it as "uToken".
    @POST("saveVideo")
    fun saveVideo(@Body body: RequestBody): Observable<HttpBaseModel<Any>>

    /**
     * Like saveVideo, this call carries no uToken header, so anything that identifies the user has
     * to be in the body.
     */
    @POST("reportChannel")
    fun reportChannel(@Body body: RequestBody): Observable<HttpBaseModel<Any>>

    /**
     * getAdInfo and getSignAdList both return a list of AdInfo and send no token.
     */
    @POST("getAdInfo")
    fun getAdInfo(@Body body: RequestBody): Observable<HttpBaseModel<ArrayList<AdInfo>>>

    @POST("getSignAdList")
    fun getSignAdList(@Body body: RequestBody): Observable<HttpBaseModel<ArrayList<AdInfo>>>

    @POST("getInteractList")
    fun getInteractList(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<InteractData>>

    @POST("deleteInteract")
    fun deleteInteract(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>

    // major: videoId, action (1 like, 0 unlike)
    @POST("likeVideo")
    fun likeVideo(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>

    // major: postId, action (1 like, 0 unlike)
    @POST("likeComment")
    fun likeComment(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>

    // major: postId
    @POST("deleteComment")
    fun deleteComment(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<Any>>
}
