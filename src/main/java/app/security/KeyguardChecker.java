package app.security;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Tells whether the device is protected by a secure lock.
 */
public class KeyguardChecker {
    public final Context context;

    public KeyguardChecker(Context context) {
        this.context = context;
    }

    public boolean isSecureDevice() {
        // Throws NullPointerException when the keyguard service is missing; isDeviceSecure needs
        // API 23.
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }
}
