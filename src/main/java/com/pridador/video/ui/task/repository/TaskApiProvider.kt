package com.pridador.video.ui.task.repository

import common.core.net.ServiceLocator as ServiceFactory
import com.app.video.api.TaskApi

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
