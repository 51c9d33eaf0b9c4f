package com.pridador.video.ui.task.repository

import lib.common.network.ServiceFactory
import lib.common.data.api.TaskApi

/**
 * Provider used to get a [TaskApi] service.
 */
object TaskApiProvider : () -> TaskApi {
    /**
     * Makes TaskApiProvider() usable anywhere a () -> TaskApi is expected.
     */
    override fun invoke(): TaskApi {
        return ServiceFactory.create(TaskApi::class.java)
    }
}
