/*
 * Checks the app's own signing certificates, package name, uid name, installed signers and a
 * session id against an allow list, recording findings for later reporting. run goes through
 * runCheck, which times runChecks and passes the resulting SyncState to applyState. Findings are
 * appended with addString and addCertificate as each check runs. Signature hashes are Base64
 * digests of each signature's bytes and are compared case-insensitively with the allow list.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.util.ByteArrays;

public final class SignatureChecker extends PrimaryKeyTask {

    /**
     * Supplies the session id that checkSourceToken inspects.
     */
    public final ConfigSource sourceProvider;

    /**
     * Provides both the signature hashes and the package names that the checks compare against.
     */
    public final ReportTarget allowList;

    public SignatureChecker(ReportRunner generator, FlagWriter logWriter, ResultSink tracker, ReportTarget allowList, ConfigSource configSourceProvider) {
        super(generator, logWriter, tracker);
        this.allowList = allowList;
        this.sourceProvider = configSourceProvider;
    }

    /**
     * Each check appends its own findings, so all of them run on every pass. Integrity fails on a
     * signature or package-name mismatch. Source fails if an unknown signer is found, an
     * unexpected uid name is found, or a session id is present.
     */
    private SyncState runChecks(Context context) {
        // The legacy flag is set before any signature work, so it is recorded even when a later
        // check fails.
        setSecondaryFlag(isLegacyDevice(context));
        boolean signatureFailed = this.checkSignatures(this.getSignatures(context));
        // The signature result alone is saved under the primary flag, before the
        // package-name result is folded in.
        this.setPrimaryFlag(signatureFailed);
        boolean integrityFailed = signatureFailed | this.checkPackageName(context, context.getPackageName());
        boolean uidNameFound = this.checkUidName(context);
        // every check runs, no short-circuit
        boolean sourceFailed = this.checkUnknownSigner(context) | uidNameFound | this.checkSourceToken();
        // The first two arguments are true when the checks passed. The third is always true here.
        return new SyncState(!integrityFailed, !sourceFailed, true);
    }

    /**
     * Wraps a missing digest algorithm as SecurityCheckException with code -8884, so callers handle
     * one checked type.
     */
    public static byte[] digest(byte[] input) throws SecurityCheckException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(StringDecoder.decodeText("DFD1B6AC50FEBC"));
            return messageDigest.digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityCheckException(-8884, StringDecoder.decodeText("C9EB85EE10EBFD144078A5AE4E2CEBA327272275DBDC0BE432"), e);
        }
    }

    public static X509Certificate toCertificate(Signature signature) throws CertificateException {
        // Parses the signature's DER bytes as a certificate. The cast assumes the factory yields
        // X509Certificate.
        CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decodeText("D4ACC7B8"));
        InputStream stream = new ByteArrayInputStream(signature.toByteArray());
        return (X509Certificate) factory.generateCertificate(stream);
    }

    public final boolean isAllowed(Signature signature) {
        try {
            return this.checkAllowed(signature);
        } catch (SecurityCheckException e) {
            // A digest failure counts as not allowed, so checkSignatures takes its failure branch.
            return false;
        }
    }

    public final boolean checkAllowed(Signature signature) throws SecurityCheckException {
        String hash = this.hashSignature(signature);

        // Returns on the first match. An empty allow list always returns false.
        for (String allowed : this.allowList.getSignatureHashes()) {
            if (allowed.equalsIgnoreCase(hash)) {
                return true;
            }
        }

        return false;
    }

    public final Signature[] getSignatures(Context context) {
        try {
            return this.loadPackageInfo(context).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty array, which checkSignatures treats as a failure
            // with nothing recorded.
            return new Signature[0];
        }
    }

    public final boolean checkUnknownSigner(Context context) {
        Pair<String, Signature> pair = Installer.findUnknownSigner(context, this.allowList.getSignatureHashes());
        if (pair != null) {
            // A non-null pair counts as a failure even when first is null. In that case nothing is
            // recorded.
            if (pair.first != null) {
                this.addString(StringDecoder.decodeText("E4F884C80CBDEB10407093E74123F9BF3B3B2011D6DA1AF668B3FBF16E6B2A"), pair.first);
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean isGlobalSettingEnabled(Context context) {
        // A missing setting reads as 0 through the default in getGlobalSetting, so this returns
        // false.
        return this.getGlobalSetting(context) == 1;
    }

    public final boolean checkUidName(Context context) {
        String uidName = Installer.findUnexpectedUidName(context, this.allowList.getPackageNames());
        if (uidName != null) {
            this.addString(StringDecoder.decodeText("E5F794EE10B9EF1F5D44A1ED4D2CFFAE00282830F1DC0BEC6A98"), uidName);
            return true;
        } else {
            return false;
        }
    }

    public final boolean isLegacyDevice(Context context) {
        // On API 26 (O) and later the setting is never read, and the result is false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && this.isGlobalSettingEnabled(context);
    }

    public void runCheck(Context context) {
        this.applyState(this.runTimed(() -> {
            // runTimed returns whatever runChecks produces, and applyState receives it.
            return this.runChecks(context);
        }));
    }

    @Override
    public void run(Context context) {
        this.runCheck(context);
    }

    /**
     * NO_WRAP leaves the hash without line breaks, so it matches single-line allow-list entries.
     * The raw digest is wiped once encoded.
     */
    public final String hashSignature(Signature signature) throws SecurityCheckException {
        byte[] hash = digest(signature.toByteArray());
        String encoded = Base64.encodeToString(hash, Base64.NO_WRAP);
        ByteArrays.wipe(hash);
        return encoded;
    }

    /**
     * Returns true, meaning failed, only when no package name matches exactly. The comparison is
     * case-sensitive, unlike the hash match.
     */
    public final boolean checkPackageName(Context context, String currentName) {
        String[] allowedNames = this.allowList.getPackageNames();
        // An empty allow list always fails, and the current package name is recorded.
        int count = allowedNames.length;

        for (int i = 0; i < count; ++i) {
            String allowedName = allowedNames[i];
            if (allowedName.equals(currentName)) {
                return false;
            }
        }

        // The recorded value comes from context, not from currentName. runChecks passes the same
        // name, so the two match there.
        this.addString(StringDecoder.decodeText("E5F794EE10B9EF1F5D44A1ED4D2CFFAE00282830"), context.getPackageName());
        return true;
    }

    public final boolean checkSignatures(Signature[] signatures) {
        // Only exactly one allowed signature passes. For example, two signatures that are both
        // allowed still fail, and both are recorded.
        if (signatures.length == 1 && this.isAllowed(signatures[0])) {
            return false;
        } else {
            int count = signatures.length;

            for (int i = 0; i < count; ++i) {
                Signature signature = signatures[i];

                // Exceptions are swallowed for each signature, so one bad certificate does not
                // stop recording the rest. A hash may be recorded even when its certificate fails
                // to parse.
                try {
                    String hash = this.hashSignature(signature);
                    this.addString(StringDecoder.decodeText("E4F884C80CBDEB10407093E74123F9BF3B3B2011D6DA1AF668"), hash);
                    X509Certificate certificate = toCertificate(signature);
                    this.addCertificate(StringDecoder.decodeText("EFFC85F50BADE31F4860A5C7482BF7"), certificate);
                } catch (Exception e) {
                }
            }

            return true;
        }
    }

    public final int getGlobalSetting(Context context) {
        // Reads a global setting, defaulting to 0 when it is absent.
        return Settings.Global.getInt(context.getContentResolver(), StringDecoder.decodeText("E5F784F503A7E623477BAED14B2CEAA02B3D1A34CFCD0C"), 0);
    }

    public final PackageInfo loadPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        // GET_SIGNATURES is what fills the signatures field that getSignatures reads.
        return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    public final boolean checkSourceToken() {
        String sessionId = this.sourceProvider.getSessionId();
        // Any non-null id counts as a failure, including an empty one, and the id is recorded.
        if (sessionId != null) {
            this.addString(StringDecoder.decodeText("FFFD9CC80CBFEF1B5B7DB4F76522F5BB3C26283CCCD81B"), sessionId);
            return true;
        } else {
            return false;
        }
    }
}
