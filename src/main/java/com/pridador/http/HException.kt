/*
 * Server error with its code; the message also serves as the exception's message.
 */
package com.pridador.http

class HException(val code: Int, val responseMessage: String?) : Exception(responseMessage)
