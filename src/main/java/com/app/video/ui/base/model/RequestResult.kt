/*
 * The outcome of a request as load() posts it: Success with the data, or Error with the cause.
 */
package com.app.video.ui.base.model

sealed class RequestResult<out T> {
    class Success<out T>(val data: T) : RequestResult<T>()
    class Error(val exception: Throwable) : RequestResult<Nothing>()
}
