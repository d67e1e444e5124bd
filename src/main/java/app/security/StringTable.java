package app.security;

/**
 * Common public root indicators that RootDetector looks for.
 */
public final class StringTable {
    /** su binaries. */
    public static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
    /** Command prefixes joined to a binary name. */
    public static final String[] SHELL_PATHS = {"/system/xbin/which", "/system/bin/which"};
    /** System folders that must not be writable. */
    public static final String[] WRITABLE_PATHS = {"/system", "/system/bin", "/system/sbin", "/system/xbin",
            "/vendor/bin", "/system/etc"};
    /** Root manager packages. */
    public static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser", "com.thirdparty.superuser",
            "com.yellowes.su", "com.kingroot.kinguser", "com.kingo.root"};
    /** Folders joined to a file name. */
    public static final String[] PATH_PREFIXES = {"/data/local/", "/data/local/bin/", "/data/local/xbin/",
            "/su/bin/", "/system/bin/", "/system/bin/.ext/", "/system/sd/xbin/", "/system/xbin/", "/cache/"};
    /** File names tried under each prefix. */
    public static final String[] EXTRA_PATHS = {"su", "busybox", "magisk", "daemonsu"};
}
