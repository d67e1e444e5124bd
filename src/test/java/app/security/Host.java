package app.security;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Gives the app's package what Android would (signing certificates, an installer), and answers
 * the hidden algorithm names that the tests need to match.
 */
public final class Host {

    /** The hidden SHA-256 name, as the code asks for it here. */
    public static final String DIGEST = "DFD1B6AC50FEBC";

    /** Lets the host answer the hidden digest name with SHA-256, the certificate type with X.509 and the cipher with RSA. */
    public static void algorithms() {
        // Checked by name so that repeated calls register the provider only once.
        if (Security.getProvider("HostAlgorithms") == null) {
            Provider provider = new Provider("HostAlgorithms", "1", "the hidden algorithm names") { };
            // These are JDK implementation class names, so the tests need a JVM that ships those
            // providers.
            provider.put("MessageDigest." + DIGEST, "sun.security.provider.SHA2$SHA256");
            provider.put("CertificateFactory.D4ACC7B8", "sun.security.provider.X509Factory");
            provider.put("Cipher." + KeyStoreManager.CIPHER_TRANSFORMATION, "com.sun.crypto.provider.RSACipher");
            Security.addProvider(provider);
        }
    }

    /** The Base64 SHA-256 of the bytes, as allow lists hold it. */
    public static String hash(byte[] bytes) throws Exception {
        // The same form Installer compares against: standard Base64 alphabet, with no line breaks.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** A new self-signed signing certificate. */
    public static Signature certificate(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        Date now = new Date();
        // Valid from now for one day, 86,400,000 ms = 24 h; the issuer equals the subject, so it
        // is self-signed.
        byte[] encoded = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
        return new Signature(encoded);
    }

    /** Signs the app's package with the given certificates and records who installed it. */
    public static void install(Context context, String installer, Signature... signers) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Both the old signatures field and signingInfo are set, so code using either API sees the
        // same signers.
        info.signatures = signers;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
        // The installer is set for both the older lookup and the API 30+ install source, as
        // initiating and installing package.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), installer);
        shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), installer, installer);
    }
}
