package app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;
import android.util.Base64;
import android.util.Pair;

/**
 * Second readings of the install source and the signers, recorded beside the first ones.
 */
public final class Installer {

    /**
     * The installing package from the install source (API 30+), when it is set and is none of the
     * known or configured stores; else null.
     */
    public static String findUnknownInstaller(Context context, String[] stores) {
        // getInstallSourceInfo exists only from API 30; older devices are never flagged here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        String installer;
        try {
            installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // A null installer is not flagged.
        if (installer == null || installer.startsWith(SecurityCheck.PACKAGE_PREFIX) || installer.startsWith(SecurityCheck.INSTALLER_NAME)) {
            return null;
        }
        // Prefix match, so an empty string in stores accepts every installer.
        for (String store : stores) {
            if (installer.startsWith(store)) {
                return null;
            }
        }
        return installer;
    }

    /**
     * The first signer (API 28+) whose hash matches none of the allowed ones, as (hash, signer);
     * the hash is null when hashing fails. Null when every signer is allowed.
     */
    public static Pair<String, Signature> findUnknownSigner(Context context, String[] hashes) {
        // signingInfo needs API 28; older devices are never flagged here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        Signature[] signers;
        try {
            signers = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // Stops at the first signer that fails; later signers are not examined.
        for (Signature signer : signers) {
            String hash;
            try {
                hash = Base64.encodeToString(SignatureChecker.digest(signer.toByteArray()), Base64.NO_WRAP);
            } catch (SecurityCheckException e) {
                // A signer that cannot be hashed is reported rather than skipped.
                return new Pair<>(null, signer);
            }
            boolean allowed = false;
            // An empty hashes array allows nothing, so the first signer is always reported; a null
            // element throws.
            for (String allowedHash : hashes) {
                allowed |= allowedHash.equalsIgnoreCase(hash);
            }
            if (!allowed) {
                return new Pair<>(hash, signer);
            }
        }
        return null;
    }

    /**
     * The name the package manager gives this process's uid, when it is set and is none of the
     * given names; else null.
     */
    public static String findUnexpectedUidName(Context context, String[] names) {
        // Compared exactly and case-sensitively; an empty names array flags any non-null name.
        String name = context.getPackageManager().getNameForUid(Process.myUid());
        if (name == null) {
            return null;
        }
        for (String allowed : names) {
            if (name.equals(allowed)) {
                return null;
            }
        }
        return name;
    }
}
