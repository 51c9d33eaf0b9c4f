package common.core.app.share.model

import android.graphics.Bitmap

/** What to share to WeChat: a web page (all four), plain text (title) or an image (bitmap). */
class WeixinShareInfo(
    val title: String?,
    val url: String?,
    val description: String?,
    val bitmap: Bitmap?
)
