/*
 * Screen shell whose nested MessageReadEvent is an empty marker class.
 */
package com.pridador.video.ui.message

import com.pridador.delegatelib.BaseActivity

class MessageDetailActivity : BaseActivity() {

    class MessageReadEvent
}
