package app.security

import natives.Natives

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
