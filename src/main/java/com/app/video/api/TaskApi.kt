/*
 * Declares the task endpoints: fetching the task schedule and reporting progress. Both take the
 * user's token and a JSON body, and both answer with a TaskSchedule.
 */
package com.app.video.api

import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.TaskSchedule
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface TaskApi {

    @POST("getTaskSchedule")
    fun getTaskSchedule(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<TaskSchedule>>

    @POST("reportTaskProgress")
    fun reportTaskProgress(@Header("uToken") token: String, @Body body: RequestBody): Observable<HttpBaseModel<TaskSchedule>>

    companion object {
        // Builds the implementation through ServiceLocator.
        fun create(): TaskApi = ServiceLocator.create(TaskApi::class.java)
    }
}
