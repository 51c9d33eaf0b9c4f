/*
 * Supplies an AccountApi from the aliased service locator whenever this function object is
 * invoked.
 */
package com.pridador.video.ui.my.fragment

import common.core.net.ServiceLocator as ServiceFactory
import base.common.api.account.AccountApi

object AccountApiProvider : () -> AccountApi {
    override fun invoke(): AccountApi = ServiceFactory.create(AccountApi::class.java)
}
