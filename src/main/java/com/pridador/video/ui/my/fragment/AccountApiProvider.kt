package com.pridador.video.ui.my.fragment

import shared.lib.network.ServiceFactory
import shared.lib.data.api.AccountApi

/**
 * Usable anywhere a () -> AccountApi supplier is expected.
 */
object AccountApiProvider : () -> AccountApi {
    /**
     * Each call goes back to ServiceFactory; nothing is held here.
     */
    override fun invoke(): AccountApi = ServiceFactory.getService(AccountApi::class.java)
}
