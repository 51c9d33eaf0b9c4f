package com.pridador.video.bean

/** Bus event: the user has logged out. */
class LogoutUser(val reason: String)
