package app.security

import natives.Natives

/**
 * Static wrapper over the native digest call.
 */
object NativeCrypto {
    @JvmStatic
    fun nativeDigest(
        body: String,
        apiKey: String?,
        serverUrl: String?,
        sessionName: String?
    ): ByteArray {
        return Natives.a.c(body, apiKey, serverUrl, sessionName)
    }
}
