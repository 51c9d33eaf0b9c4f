package base.common.util.crypto

import java.security.MessageDigest

object Signer {

    // Lowercase hex MD5 of the text.
    fun sign(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
