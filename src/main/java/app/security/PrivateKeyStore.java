/*
 * Supplies a keystore entry built from a key pair embedded in the code rather than one generated
 * on the device. generateKey decodes the Base64 private and public keys, wraps them in a
 * self-signed certificate and returns a PrivateKeyEntry for the base class to store. A boolean in
 * SharedPreferences, kept under a separate key for each alias, is set after create and cleared
 * after delete. checkEntryExists treats that flag as proof that the entry exists, and fetchEntry
 * uses it to turn a -7778 failure into an invalidated error. The constructor limits the store to
 * one algorithm, which both key loaders pass to KeyFactory.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyStoreParameter;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class PrivateKeyStore extends KeyStoreOperation {

    /**
     * Base64 text of the embedded private key, in encoded form. loadPrivateKey decodes its own
     * copy of the same encoded literal rather than reading this field.
     */
    public static final String PRIVATE_KEY_BASE64 = StringDecoder.decodeText("C1D0BEC3349AC33E685081C0642AF3BA26222C1286CA4FD2921FFD55A7F7F17B6A14DCC256D2786947C622819BE6F1CF78FCFB1292FFAEBFAAA361A355308B5B90FEB6439534DAB24C63C02F59285AF22E1E72A633F5440820D4815C17C99D06C97101DCD471D67F247720F1BA865E9284A3AF7B767501B7E911F5D008DBD9D76B6B21B2B94AC189A78CA28C0C201171FE1004A60A3527BEE9E8E9DF4986B6E7899B387E36C4401C1DF1FCD53BDC82D3D826F26F3CF951BB6ECF4BBD479C2A7C1766F6CC9D2129EC8197D6B9D1882B895057592AC5618EA79B0AFD9BFB00110612465891124B7662EF6DBEB19162CE2FFED00F2190719C6B2149B55C7DDD8E6CFE63425A6F96D559BA88028F1FB06FE7917842F742443692BB80DDEA41743F556373563F5457A804B407D7AF88FAA940166ECBAAA99FB3975211A764F91758197984A7DEB1195862EEC03DF494326193C54AE805B9367B8513A4E7944E3BD862F11CAB3452176D7054E143529E0936D755881DC597E54AC3DE80980153A966416B64FFBDF4D055C7DE93DF1E7AE15C3F43F6A75D89699B05E88335A5FBB3A018E50C86D5BBB5AD4E65B86D6C45DF7FC34A0BDA143C423504DA8EBA8A5EA6FDE0BAAA8873B2DC72307BE142B0");
    /**
     * Base64 text of the embedded public key, in encoded form. It is decoded through textToBytes
     * and bytesToText, while loadPublicKey calls decodeText on its own literal.
     */
    public static final String PUBLIC_KEY_BASE64 = StringDecoder.bytesToText(StringDecoder.textToBytes("C1DF80F6269AD336627B9AC74E3BFB850F180017FDEC3EC14F8ADBF2545C05A2CDD0B5D50BB8C72D534EEFC75F3DDCF97F0F2D248ADC14B36FB1FFF54D7F22A9FAFD94CA289CFE0B4C218FE55015B38179051121D8F910E32C85AAEE6B6A7C91BBEFA3B30F8DDA336625B7DA4E7CDC843B0D226DDEF232C65D8ADFC4464C72DD"));

    /**
     * Used only to build the protection parameter in createProtection.
     */
    public final Context context;

    /**
     * Holds the flag for each alias that records whether create succeeded since the last delete.
     */
    public final SharedPreferences prefs;

    /**
     * Rejects any KeyAlias whose algorithm differs from the one expected string, because that
     * algorithm is also passed to KeyFactory when the embedded keys are decoded.
     */
    public PrivateKeyStore(KeyAlias configs, KeyStore store, Context context, SharedPreferences prefs) {
        super(configs, store);
        if (!StringDecoder.decodeText("DECAB6").equals(configs.getAlgorithm())) {
            throw new IllegalArgumentException(configs.getAlgorithm() + StringDecoder.decodeText("ACF89BE60DB9E3084179E0E7556DF6A43A693620CFCD10F76898FEA561723DC0E8EC9AEC1BEBE1195034AFE0062CE8A26E787D"));
        } else {
            this.context = context;
            this.prefs = prefs;
        }
    }

    // issuer and subject are the same name; the certificate is signed with its own key pair
    public static X509Certificate createSelfSignedCertificate(KeyPair keyPair, Date date) throws SecurityCheckException {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        builder.addRDN(BCStyle.CN, StringDecoder.decodeText("C2F699E4"));
        builder.addRDN(BCStyle.O, StringDecoder.bytesToText(StringDecoder.textToBytes("C2F699E4")));
        builder.addRDN(BCStyle.OU, StringDecoder.bytesToText(StringDecoder.textToBytes("C2F699E4")));
        // 11680 days is 11680 × 86,400,000 ms, which is 1,009,152,000,000 ms or about 32 years
        // after the given date. The 1000L literal keeps the product in long arithmetic, so it does
        // not overflow int.
        Date expiry = new Date(date.getTime() + 1000L * 60 * 60 * 24 * 11680);
        // Gives a non-negative 128-bit serial below 2^128. The Random is seeded from the current
        // clock, not from the date argument.
        BigInteger serial = new BigInteger(128, new Random((new Date()).getTime()));
        // The name builder is built twice, once for the issuer and once for the subject. The
        // validity period starts at the given date, not at the current time.
        X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(builder.build(), serial, date, expiry, builder.build(), keyPair.getPublic());

        try {
            ContentSigner signer = new JcaContentSignerBuilder(StringDecoder.bytesToText(StringDecoder.textToBytes("DFD1B6B357FDDD155D7C92DD6708F6A83C303521D6D211"))).build(keyPair.getPrivate());
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificateBuilder.build(signer));
            // Confirms that the new certificate is valid at the given date and that its signature
            // checks against its own public key. Any failure here, or in building the signer, is
            // rethrown as code -8884.
            certificate.checkValidity(date);
            certificate.verify(certificate.getPublicKey());
            return certificate;
        } catch (OperatorCreationException | SignatureException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | InvalidKeyException e) {
            throw new SecurityCheckException(-8884, StringDecoder.bytesToText(StringDecoder.textToBytes("C9EB85EE10EBFD144078A5AE453FFDAA3A202B329FCE1AE97AD0E9EC60732A84ACFA92F316A2EC154A75B4EB08")), e);
        }
    }

    public final PrivateKey loadPrivateKey() throws CodedException {
        try {
            // The bytes must be a PKCS#8 private key, and X.509 SubjectPublicKeyInfo for the public
            // key below.
            byte[] keyBytes = Base64.decode(StringDecoder.decodeText("C1D0BEC3349AC33E685081C0642AF3BA26222C1286CA4FD2921FFD55A7F7F17B6A14DCC256D2786947C622819BE6F1CF78FCFB1292FFAEBFAAA361A355308B5B90FEB6439534DAB24C63C02F59285AF22E1E72A633F5440820D4815C17C99D06C97101DCD471D67F247720F1BA865E9284A3AF7B767501B7E911F5D008DBD9D76B6B21B2B94AC189A78CA28C0C201171FE1004A60A3527BEE9E8E9DF4986B6E7899B387E36C4401C1DF1FCD53BDC82D3D826F26F3CF951BB6ECF4BBD479C2A7C1766F6CC9D2129EC8197D6B9D1882B895057592AC5618EA79B0AFD9BFB00110612465891124B7662EF6DBEB19162CE2FFED00F2190719C6B2149B55C7DDD8E6CFE63425A6F96D559BA88028F1FB06FE7917842F742443692BB80DDEA41743F556373563F5457A804B407D7AF88FAA940166ECBAAA99FB3975211A764F91758197984A7DEB1195862EEC03DF494326193C54AE805B9367B8513A4E7944E3BD862F11CAB3452176D7054E143529E0936D755881DC597E54AC3DE80980153A966416B64FFBDF4D055C7DE93DF1E7AE15C3F43F6A75D89699B05E88335A5FBB3A018E50C86D5BBB5AD4E65B86D6C45DF7FC34A0BDA143C423504DA8EBA8A5EA6FDE0BAAA8873B2DC72307BE142B0"), Base64.NO_WRAP);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            // The constructor already ensured that this algorithm is the one expected string.
            return KeyFactory.getInstance(this.keyAlias.getAlgorithm()).generatePrivate(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // A missing algorithm and malformed key bytes both map to -4443, with the same message
            // that loadPublicKey uses. The code and message alone do not tell which key failed to
            // load.
            throw new CodedException(-4443, StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FD91AF6798FF3E46B743589E2FED7EA07B2"));
        }
    }

    public final PublicKey loadPublicKey() throws CodedException {
        try {
            byte[] keyBytes = Base64.decode(StringDecoder.decodeText("C1DF80F6269AD336627B9AC74E3BFB850F180017FDEC3EC14F8ADBF2545C05A2CDD0B5D50BB8C72D534EEFC75F3DDCF97F0F2D248ADC14B36FB1FFF54D7F22A9FAFD94CA289CFE0B4C218FE55015B38179051121D8F910E32C85AAEE6B6A7C91BBEFA3B30F8DDA336625B7DA4E7CDC843B0D226DDEF232C65D8ADFC4464C72DD"), Base64.NO_WRAP);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            return KeyFactory.getInstance(this.keyAlias.getAlgorithm()).generatePublic(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new CodedException(-4443, StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FD91AF6798FF3E46B743589E2FED7EA07B2"));
        }
    }

    /**
     * The key is the fixed prefix followed by the keystore alias, so stores with different aliases
     * keep separate flags.
     */
    public final String getPrefKey() {
        return StringDecoder.decodeText("E8EC9AEC1BE4") + this.keyAlias.getAlias();
    }

    public final boolean isFlagSet() {
        String key = this.getPrefKey();
        // The default of false means a fresh install, or cleared preferences, reports the flag as
        // unset.
        return this.prefs.getBoolean(key, false);
    }

    @Override
    public void delete() throws SecurityCheckException {
        // The flag is cleared only after super.delete returns. If the deletion throws, the flag
        // stays set.
        super.delete();
        this.setFlag(false);
    }

    @Override
    public Key extractKey(KeyStore.Entry entry) {
        // The cast matches getEntryClass. Any other entry type would throw ClassCastException.
        return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
    }

    @Override
    public KeyStore.Entry generateKey(Date date) throws SecurityCheckException {
        try {
            // Any CodedException from loading the keys or building the certificate is wrapped as
            // -7775, with the original kept as the cause.
            return this.buildEntry(date);
        } catch (CodedException e) {
            throw new SecurityCheckException(-7775, StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FDE0DE07D89F3EB603D2485F5B992EF16B9F3"), e);
        }
    }

    @Override
    public KeyStore.ProtectionParameter createProtection(Date date) {
        // The date is ignored here. The entry is stored with encryption required.
        return (new KeyStoreParameter.Builder(this.context)).setEncryptionRequired(true).build();
    }

    @Override
    public void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException {
        // The Signature is initialised with the private key only to prove that the key can sign.
        // It is then discarded.
        Signature signature = Signature.getInstance(StringDecoder.decodeText("C1DDC2F60BBFE22E7A55"));
        signature.initSign((PrivateKey) key);
    }

    @Override
    public boolean checkEntryExists() throws KeyStoreException {
        // The flag is read first, and || short-circuits. When the flag is set, the keystore itself
        // is not queried.
        return this.isFlagSet() || super.checkEntryExists();
    }

    @Override
    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.PrivateKeyEntry.class;
    }

    @Override
    public KeyStore.Entry fetchEntry() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, SecurityCheckException {
        try {
            return super.fetchEntry();
        } catch (SecurityCheckException e) {
            // Only code -7778 combined with a set flag is turned into an invalidated error. Any
            // other code, or -7778 with the flag unset, is rethrown unchanged.
            if (e.getCode() == -7778 && this.isFlagSet()) {
                throw this.createInvalidatedError();
            } else {
                throw e;
            }
        }
    }

    public final void setFlag(boolean value) {
        String key = this.getPrefKey();
        // apply writes to disk asynchronously, but a later getBoolean on the same
        // SharedPreferences already sees the new value.
        this.prefs.edit().putBoolean(key, value).apply();
    }

    public final Certificate createCertificate(KeyPair keyPair, Date date) throws SecurityCheckException {
        return createSelfSignedCertificate(keyPair, date);
    }

    public final KeyStore.Entry buildEntry(Date date) throws CodedException {
        // Each call decodes the embedded keys again. Repeated generateKey calls therefore store
        // the same key pair, each time with a fresh certificate and serial.
        KeyPair keyPair = this.loadKeyPair();
        Certificate certificate = this.createCertificate(keyPair, date);
        return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[]{certificate});
    }

    public final KeyPair loadKeyPair() throws CodedException {
        PrivateKey privateKey = this.loadPrivateKey();
        PublicKey publicKey = this.loadPublicKey();
        // KeyPair takes the public key first, the reverse of the order in which the keys were
        // loaded.
        return new KeyPair(publicKey, privateKey);
    }

    @Override
    public void create() throws SecurityCheckException {
        super.create();
        // The flag is set only after super.create returns without throwing.
        this.setFlag(true);
    }
}
