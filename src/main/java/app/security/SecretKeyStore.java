/*
 * Manages a symmetric key entry whose material is random bytes generated in the app. The bytes are
 * imported into the keystore with the KeyProtection limits taken from KeyConfig. Reading key info
 * goes through getKey, then a provider-specific SecretKeyFactory to obtain KeyInfo, then
 * validateKeyInfo. As a result, isInsideSecureHardware only returns an answer once the stored key
 * matches the configured purposes, size and algorithm.
 */
package app.security;

import android.annotation.SuppressLint;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyStore extends KeyStoreOperation implements KeyOperation.AuthenticatedKeyOperation {

    /**
     * Same object as the one passed to super, typed as KeyConfig so that size, purposes, block
     * modes and paddings can be reached.
     */
    public final SecretKeyStore.KeyConfig config;

    public SecretKeyStore(SecretKeyStore.KeyConfig configs, KeyStore store) {
        super(configs, store);
        this.config = configs;
    }

    @Override
    public boolean isInsideSecureHardware() throws SecurityCheckException {
        KeyInfo info = this.loadKeyInfo();
        return info.isInsideSecureHardware();
    }

    @Override
    public Key extractKey(KeyStore.Entry entry) {
        // The cast matches getEntryClass. Any other entry type would throw ClassCastException.
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }

    @Override
    public KeyStore.Entry generateKey(Date date) {
        // The key material is random bytes of the configured length.
        byte[] keyBytes = new byte[this.config.getKeySize()];
        new SecureRandom().nextBytes(keyBytes);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, this.config.getAlgorithm());
        return new KeyStore.SecretKeyEntry(keySpec);
    }

    @SuppressLint("WrongConstant")
    @Override
    public KeyStore.ProtectionParameter createProtection(Date date) {
        KeyProtection.Builder builder = new KeyProtection.Builder(this.config.getPurposes());
        // User authentication is not required. The validity duration is set to Integer.MAX_VALUE
        // seconds alongside that setting.
        return builder.setBlockModes(this.config.getBlockModes()).setEncryptionPaddings(this.config.getEncryptionPaddings()).setUserAuthenticationRequired(false).setUserAuthenticationValidityDurationSeconds(Integer.MAX_VALUE).build();
    }

    @Override
    public void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(StringDecoder.decodeText("CDDCA4AE2189C953677B90EF4229F1A529"));
        // The call only confirms that the key can initialise the cipher, and the cipher is
        // discarded.
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }

    @Override
    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.SecretKeyEntry.class;
    }

    public final KeyInfo getKeyInfo(SecretKey key) throws SecurityCheckException {
        KeyInfo result;
        try {
            // The factory comes from a named provider. InvalidKeySpecException maps to an
            // unavailable error, while a missing algorithm or provider maps to an invalid error.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), StringDecoder.decodeText("CD2AC35AF4205C2EAADCBE53A0669E"));
            result = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
        } catch (InvalidKeySpecException e) {
            throw this.createUnavailableError(e);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw this.createInvalidError(e);
        }
        return result;
    }

    // the stored key must match the configured purposes, size in bytes and algorithm
    public final void validateKeyInfo(Key key, KeyInfo info) throws SecurityCheckException {
        int purposes = info.getPurposes();
        // KeyInfo reports the size in bits, but the config holds bytes. For example, 256 bits / 8
        // = 32 matches a configured keySize of 32.
        int keySize = info.getKeySize() / 8;
        String algorithm = key.getAlgorithm();
        if (purposes != this.config.getPurposes() || keySize != this.config.getKeySize() || !this.config.getAlgorithm().equals(algorithm)) {
            // Any one mismatch among purposes, size or algorithm throws code -7779 with a null
            // message.
            throw new SecurityCheckException(-7779, null);
        }
    }

    public final KeyInfo loadKeyInfo() throws SecurityCheckException {
        Key key = this.getKey();
        KeyInfo info = this.getKeyInfo((SecretKey) key);
        this.validateKeyInfo(key, info);
        return info;
    }

    public static class KeyConfig extends KeyAlias {

        public final int purposes;

        public final int keySize;

        public final String encryptionPaddings;

        public final String blockModes;

        public KeyConfig(String alias, int keySize, String algorithm, int purposes, String blockMode, String paddings) {
            super(alias, algorithm);
            // Zero and negative sizes are rejected up front. generateKey allocates this many
            // bytes, and a negative length would throw there.
            if (keySize <= 0) {
                throw new IllegalArgumentException(StringDecoder.decodeText("E0FC99E616A3AA0C4866A1E30620EDB83A6927309FDA0DE07D89FFF727692781E2B9C7"));
            } else {
                this.keySize = keySize;
                this.purposes = purposes;
                // Each field holds one string. It is passed as the single element of the varargs
                // setters in createProtection.
                this.blockModes = blockMode;
                this.encryptionPaddings = paddings;
            }
        }

        public String getBlockModes() {
            return this.blockModes;
        }

        public int getKeySize() {
            return this.keySize;
        }

        public String getEncryptionPaddings() {
            return this.encryptionPaddings;
        }

        public int getPurposes() {
            return this.purposes;
        }
    }
}
