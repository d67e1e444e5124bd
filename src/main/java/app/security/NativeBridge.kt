package app.security

import natives.Natives

/**
 * Thin static wrappers over the native entry points, kept callable from Java.
 */
object NativeBridge {
    @JvmStatic
    fun nativeCheck(pkg: Array<String>): Boolean {
        return Natives.a.b(pkg)
    }

    @JvmStatic
    fun nativeNames(): Array<String> {
        return Natives.a.i()
    }

    @JvmStatic
    fun nativeStatus(): Boolean {
        return Natives.a.j()
    }
}
