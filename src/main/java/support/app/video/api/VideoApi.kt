/*
 * Retrofit declaration of one GET that returns a wrapped TestKsVideo list as an Observable.
 */
package support.app.video.api

import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.TestKsVideo
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET

interface VideoApi {

    @GET("getTestKsVideoList")
    fun getTestKsVideoList(): Observable<HttpBaseModel<ArrayList<TestKsVideo>>>
}
