package lib.common.data.download

import android.os.Handler
import android.os.Looper
import android.os.Message

// Hands download results from any thread to cb on the main thread.
class MessageHandler(cb: Handler.Callback) {

    val handler = Handler(Looper.getMainLooper(), cb)

    fun obtainMessage(what: Int): Message = handler.obtainMessage(what)

    fun sendMessage(m: Message) {
        handler.sendMessage(m)
    }
}
