package app.security

import com.aheaditec.talsec_security.security.Natives

/**
 * Static wrapper over the native digest call.
 */
object NativeCrypto {
    @JvmStatic
    fun nativeDigest(
        secretKey: String,
        algorithm: String?,
        salt: String?,
        content: String?
    ): ByteArray {
        return Natives.a.c(secretKey, algorithm, salt, content)
    }
}
