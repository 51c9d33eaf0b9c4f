/*
 * Receives UserInfo events from the bus and does nothing with them.
 */
package com.pridador.video.ui.message.fragment

import com.pridador.video.bean.UserInfo

import io.reactivex.rxjava3.functions.Consumer

object UserInfoConsumer : Consumer<UserInfo> {
    override fun accept(t: UserInfo) {}
}
