package com.pridador.http

/**
 * The server's reply envelope: retCode >= 0 is success.
 */
class HttpBaseModel<out T>(val retCode: Int, val retMsg: String?, val data: T?)
