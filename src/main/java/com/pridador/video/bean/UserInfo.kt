package com.pridador.video.bean

/** The signed-in user: stored as JSON under "userInfo", posted on the bus after login. */
data class UserInfo(
    val id: String = "",
    val userId: Long = 0,
    val token: String = "",
    var phoneNumber: String = "",
    val auid: Long? = null,
    val userName: String = "",
    val nickName: String = "",
    val sex: Int = 0,
    val age: String = "",
    val description: String = "",
    val userPhoto: String = "",
    val fansNumber: Int = 0,
    val focusNumber: Int = 0
)
