/*
 * Shares content to WeChat through the Tencent open SDK, picking the message kind from which
 * fields of a WeixinShareInfo are present. A full title, url, description and bitmap give a
 * web-page message with a JPEG thumbnail, recompressed when it runs over 32768 bytes. A title
 * alone gives a text message, and a bitmap with no title gives an image message. Each request
 * carries a transaction tag made of its kind plus the current milliseconds, uses the caller's
 * channel as its scene, and goes out through the lazily created IWXAPI.
 */
package com.pridador.video.share.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.pridador.video.application.MeiShiApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import common.core.app.share.model.WeixinShareInfo
import java.io.ByteArrayOutputStream
import java.io.IOException

class ShareWeixinImpl {
    /**
     * Created on first use against the application instance; every send goes through ?. so a null
     * API makes share do nothing.
     */
    val iwxapi: IWXAPI? by lazy {
        WXAPIFactory.createWXAPI(MeiShiApplication.instance, "YOUR_WEIXIN_APP_ID")
    }
    /**
     * A null type still concatenates, giving a tag that starts with the text null.
     */
    fun createTransaction(type: String?): String {
        return type + System.currentTimeMillis()
    }

    /**
     * channel is passed unchanged as the request scene; when title and bitmap are both null, no
     * request is sent at all.
     */
    fun share(info: WeixinShareInfo, channel: Int) {
        if (info.title != null && info.url != null && info.description != null && info.bitmap != null) {
            val webPage = WXWebpageObject()
            webPage.webpageUrl = info.url
            val msg = WXMediaMessage(webPage)
            msg.title = info.title
            msg.description = info.description
            //注意：最终压缩过的缩略图大小不得超过32kb。
            var thumbData: ByteArray? = null
            // A recycled bitmap cannot be compressed, so thumbData stays null and the web-page
            // message goes out without a thumbnail.
            if (!info.bitmap.isRecycled) {
                var stream: ByteArrayOutputStream? = null
                try {
                    stream = ByteArrayOutputStream()
                    info.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    if (stream.toByteArray() == null) {
                        Log.e("BitmapUtils", "bitmap2Bytes byteArrayOutputStream toByteArray=null")
                    }
                    thumbData = stream.toByteArray()
                } catch (e: Exception) {
                    Log.e("BitmapUtils", e.toString())
                } finally {
                    try {
                        stream?.close()
                    } catch (e: IOException) {
                    }
                }
            } else {
                Log.e("BitmapUtils", "bitmap2Bytes bitmap == null or bitmap.isRecycled()")
            }
            // Only a first encoding above 32768 bytes is recompressed; one of exactly 32768 bytes
            // is kept as it is.
            if(thumbData != null && thumbData.isNotEmpty() &&
                thumbData.size > 32768) {
                //注意：最终压缩过的缩略图大小不得超过32kb。
                val outputStream = ByteArrayOutputStream()
                var compressed = false
                val tmpBitmap = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.size)
                var step = 1
                // lower the JPEG quality step by step until the thumbnail fits
                while (!compressed && step <= 10) {
                    // Quality falls geometrically and the int conversion drops the fraction: step
                    // 1 gives 80, step 2 gives 64, step 3 gives 51, down to 10 at step 10.
                    val quality = (Math.pow(0.8, step.toDouble()) * 100.0).toInt()
                    tmpBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                    if (outputStream.size() < 32768) {
                        compressed = true
                    } else {
                        // Resetting after a miss makes each try measure its own encoding instead
                        // of the sum of all tries so far.
                        outputStream.reset()
                        step++
                    }
                }
                thumbData = outputStream.toByteArray()
                // Only the decoded copy is recycled here; the caller's info.bitmap is left
                // untouched.
                if (!tmpBitmap.isRecycled) {
                    tmpBitmap.recycle()
                }
                // Ten rejected attempts leave the stream empty, so no thumbnail is sent.
                if (!compressed) {
                    Log.e("BitmapUtils",
                        "compressBitmap cannot compress to 32768, after compress size=" + thumbData.size)
                }
            }
            msg.thumbData = thumbData
            val req = SendMessageToWX.Req()
            req.transaction = createTransaction("webpage")
            req.message = msg
            req.scene = channel
            iwxapi?.sendReq(req)
        }else if(info.title != null){
            val textObj = WXTextObject()
            textObj.text = info.title
            val msg = WXMediaMessage()
            msg.mediaObject = textObj
            msg.description = info.title
            val req = SendMessageToWX.Req()
            req.transaction = createTransaction("text")
            req.message = msg
            req.scene = channel
            iwxapi?.sendReq(req)
        }else if(info.bitmap != null){
            val imgObj = WXImageObject(info.bitmap)
            val msg = WXMediaMessage()
            msg.mediaObject = imgObj
            val req = SendMessageToWX.Req()
            req.transaction = createTransaction("imgM")
            req.message = msg
            req.scene = channel
            iwxapi?.sendReq(req)
        }
    }
}
