/*
 * Exposes three static boolean checks, each forwarding directly to a Natives.a method on every
 * call.
 */
package app.security;

import natives.Natives;

public final class NativeChecks {
    public static final NativeChecks INSTANCE = new NativeChecks();

    public static final boolean hasRootFlag() {
        return Natives.a.h();
    }

    public static final boolean hasHookFlag() {
        return Natives.a.k();
    }

    public static final boolean hasDebugFlag() {
        return Natives.a.l();
    }
}
