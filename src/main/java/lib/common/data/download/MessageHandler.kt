package lib.common.data.download

import android.os.Handler
import android.os.Looper
import android.os.Message

// Hands download results from any thread to cb on the main thread.
class MessageHandler(callback: Handler.Callback) {

    val handler = Handler(Looper.getMainLooper(), callback)

    fun obtainMessage(what: Int): Message = handler.obtainMessage(what)

    fun sendMessage(message: Message) {
        handler.sendMessage(message)
    }
}
