/*
 * Builds the COS upload service that UploadStarter uses for both of its uploads, from the given
 * context alone.
 */
package app.core.video.upload

import android.content.Context
import com.tencent.cos.xml.CosXmlSimpleService

object CosXmlFactory {
    fun create(context: Context, secretId: String, secretKey: String, isHttps: Boolean): CosXmlSimpleService {
        return CosXmlSimpleService(context)
    }
}
