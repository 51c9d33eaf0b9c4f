package com.pridador.http

import com.google.gson.Gson
import common.core.net.RequestBody

/**
 * Collects the top-level keys of a JSON request body, e.g. add("major", map).build().
 */
class PostJsonBodyBuilder {

    private val params = HashMap<String, Any>()

    fun add(key: String, value: Any): PostJsonBodyBuilder {
        params[key] = value
        return this
    }

    fun build(): okhttp3.RequestBody = RequestBody(Gson().toJson(params), null)
}
