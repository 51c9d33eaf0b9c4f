/*
 * Hands out Retrofit service proxies over one shared OkHttpClient, using Gson for bodies and
 * RxJava 3 return types. The Retrofit instance is built on the first create() and reused until
 * baseUrl changes.
 */
package common.core.net

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ServiceLocator {

    private val client = OkHttpClient()
    private var retrofit: Retrofit? = null

    // Setting a new address makes the next create() build a Retrofit for it.
    var baseUrl: String = System.getProperty("app.baseUrl") ?: "http://api.video-app.example/"
        set(value) {
            field = value
            retrofit = null
        }

    fun <T> create(service: Class<T>): T {
        // The cached Retrofit is reused, and each call returns a new proxy for the given
        // interface.
        val current = retrofit ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .also { retrofit = it }
        return current.create(service)
    }
}
