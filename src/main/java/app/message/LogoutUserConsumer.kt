/*
 * Receives LogoutUser events through one shared instance and does nothing with them.
 */
package app.message

import com.pridador.video.bean.LogoutUser
import io.reactivex.rxjava3.functions.Consumer

class LogoutUserConsumer : Consumer<LogoutUser> {

    companion object {
        val instance = LogoutUserConsumer()
    }

    override fun accept(logoutUser: LogoutUser) {

    }
}
