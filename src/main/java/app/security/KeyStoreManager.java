package app.security;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.Cipher;

public class KeyStoreManager extends BaseReporter {

    public static final String KEY_ALIAS = StringDecoder.decodeText("D8F89BF207A8C8154770A9E041");
    public static final String KEYSTORE_TYPE = StringDecoder.bytesToText(StringDecoder.textToBytes("CDF793F30DA2EE374C6D93FA493FFD"));
    public static final String CIPHER_TRANSFORMATION = StringDecoder.bytesToText(StringDecoder.textToBytes("DECAB6AE2788C853795F83DD171DF9AF2A202B32"));

    public final PublicKeyStore keyStorage;
    public final KeySource session;

    public KeyStoreManager(ReportRunner executor, ResultSink config, Context context, KeySource session) {
        super(executor, config);
        this.keyStorage = new PublicKeyStore(context);

        this.session = session;
    }

    /**
     * buildCheckResult inverts both fields, so false here becomes true in SyncState.
     */
    public static class KeyCheckResult {
        public final boolean roundTripFailed;
        public final boolean entryMissing;

        public KeyCheckResult(boolean roundTripFailed, boolean entryMissing) {
            this.roundTripFailed = roundTripFailed;
            this.entryMissing = entryMissing;
        }
    }

    @Override
    public void run(Context context) {
        runCheck(context);
    }


    /**
     * Retrieves the private key entry from the keystore.
     *
     * @param keyStore the initialized KeyStore
     * @return private key entry or null if not available
     */
    public final KeyStore.PrivateKeyEntry findPrivateKey(KeyStore keyStore) {
        try {
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Generates a new key pair with appropriate settings based on SDK version.
     *
     * @param keyStore the initialized KeyStore
     * @param context the application context
     */
    public final void generateKeyPair(KeyStore keyStore, Context context) {
        // Any failure is swallowed. The public key is then not saved, so the next check sees none
        // stored and generates again.
        try {
            // An existing pair under the alias is deleted before a new one is generated.
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(StringDecoder.bytesToText(StringDecoder.textToBytes("D8F89BF207A8C8154770A9E041")));
            }

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                    StringDecoder.bytesToText(StringDecoder.textToBytes("DECAB6")),
                    StringDecoder.bytesToText(StringDecoder.textToBytes("CDF793F30DA2EE374C6D93FA493FFD")));

            // KeyGenParameterSpec exists from API 23; older releases use KeyPairGeneratorSpec,
            // which sets no padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(StringDecoder.bytesToText(StringDecoder.textToBytes("D8F89BF207A8C8154770A9E041")), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(2048)
                        .setEncryptionPaddings(StringDecoder.bytesToText(StringDecoder.textToBytes("DCD2B4D2539BEB184D7DAEE9")))
                        .setUserAuthenticationRequired(false)
                        .build();
                keyPairGenerator.initialize(keySpec);
            } else {
                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(StringDecoder.bytesToText(StringDecoder.textToBytes("D8F89BF207A8C8154770A9E041")))
                        .setKeySize(2048);
                keyPairGenerator.initialize(builder.build());
            }

            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            PublicKey publicKey = keyPair.getPublic();

            // The public key is stored only if the pair actually landed in the keystore.
            if (keyStore.containsAlias(StringDecoder.bytesToText(StringDecoder.textToBytes("D8F89BF207A8C8154770A9E041")))) {
                keyStorage.savePublicKey(publicKey);
            }

        } catch (Exception ignored) {}
    }

    /**
     * Tests encryption and decryption with the provided keys.
     *
     * @param storedPublicKey the public key to use for encryption
     * @param keyEntry the private key entry to use for decryption
     * @param testData the test data to encrypt and decrypt
     * @return true if the decrypted data matches, false if it differs or the round trip fails
     */
    public final boolean verifyRoundTrip(PublicKey storedPublicKey, KeyStore.PrivateKeyEntry keyEntry, String testData) {
        // Any exception, such as a private key that cannot decrypt what the stored public key
        // encrypted, counts as a failed round trip.
        try {
            // Encrypt with public key
            Cipher encryptCipher = Cipher.getInstance(StringDecoder.decodeText("DECAB6AE2788C853795F83DD171DF9AF2A202B32"));
            encryptCipher.init(Cipher.ENCRYPT_MODE, storedPublicKey);
            byte[] encryptedData = encryptCipher.doFinal(testData.getBytes(StandardCharsets.UTF_8));

            // Decrypt with private key
            Cipher decryptCipher = Cipher.getInstance(StringDecoder.bytesToText(StringDecoder.textToBytes("DECAB6AE2788C853795F83DD171DF9AF2A202B32")));
            decryptCipher.init(Cipher.DECRYPT_MODE, keyEntry.getPrivateKey());
            byte[] decryptedData = decryptCipher.doFinal(encryptedData);

            // Compare
            String decryptedString = new String(decryptedData, StandardCharsets.UTF_8);
            return testData.equals(decryptedString);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks that the stored public key and the keystore key pair still match; recreates the key pair when needed.
     */
    public final KeyCheckResult checkKeyState(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(StringDecoder.decodeText("CDF793F30DA2EE374C6D93FA493FFD"));
            // An Android keystore must be loaded, with a null parameter, before any lookup.
            keyStore.load(null);

            PublicKey storedPublicKey = keyStorage.getPublicKey();

            // First run, or the public key was never saved: generate and report no problem.
            if (storedPublicKey == null) {
                generateKeyPair(keyStore, context);
                return new KeyCheckResult(false, false);
            }

            // A public key is stored but its keystore entry is gone. It is regenerated and
            // reported as entryMissing, which the SyncState reads as not locked.
            if (!keyStore.containsAlias(StringDecoder.bytesToText(StringDecoder.textToBytes("D8F89BF207A8C8154770A9E041")))) {
                addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E8F093CA07B2D9084666A5CD4E2CF6AC2B")), StringDecoder.bytesToText(StringDecoder.textToBytes("EDF59EE011EBE4135D34A6E15323FC")));
                generateKeyPair(keyStore, context);
                return new KeyCheckResult(false, true);
            }

            KeyStore.PrivateKeyEntry keyEntry = findPrivateKey(keyStore);
            if (keyEntry != null) {
                // A fresh random UUID per check, so each round trip encrypts different data.
                String testData = UUID.randomUUID().toString();
                boolean success = verifyRoundTrip(storedPublicKey, keyEntry, testData);
                // A mismatch is reported as roundTripFailed, but the key pair is left as it is.
                if (!success) {
                    // Test failed, fall back.
                    addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E8F093CA07B2D9084666A5CD4E2CF6AC2B")), StringDecoder.bytesToText(StringDecoder.textToBytes("E7FC8EF103A2F85C447DB3E34739FBA3")));

                    return new KeyCheckResult(true, false);
                }
                return new KeyCheckResult(false, false);
            }

            // No usable private key entry: recreate the key pair.
            generateKeyPair(keyStore, context);
            return new KeyCheckResult(false, false);

        } catch (Exception e) {
            // Any keystore error reads as a clean result.
            return new KeyCheckResult(false, false);
        }
    }

    /**
     * Executes one iteration of the key-check logic.
     */
    public void runCheck(final Context context) {
        super.report(super.runTimed(() -> buildCheckResult(context)));
    }

    

    private SyncState buildCheckResult(Context context) {
        // First run here means the id has not changed, including the case where nothing was stored
        // yet.
        boolean isFirstRun = !isIdChanged();
        KeyCheckResult checkResult = checkKeyState(context);
        boolean isRotating = !checkResult.roundTripFailed;
        boolean isLocked = !checkResult.entryMissing;

        return new SyncState(isFirstRun, isRotating, isLocked);
    }

    /**
     * Checks whether the current id differs from the stored one; stores the current id if none is saved.
     *
     * @return true if a stored id exists and doesn't match the current one, false otherwise
     */
    public final boolean isIdChanged() {
        String currentId = session.getAlias();
        // With no current id, nothing is compared and nothing is stored.
        if (currentId == null) return false;

        if (keyStorage.hasToken()) {
            String savedToken = keyStorage.getToken();
            if (!currentId.equals(savedToken)) {
                addString(StringDecoder.decodeText("E8F093C00CAFF813407089EA6525F9A5292C"), StringDecoder.bytesToText(StringDecoder.textToBytes("C3F593BB42")) + savedToken + StringDecoder.bytesToText(StringDecoder.textToBytes("A0B999E415F1AA")) + currentId);
                return true;
            }
        } else {
            // The first id seen is saved; later calls compare against it.
            keyStorage.saveToken(currentId);
        }
        return false;
    }

    @Override
    public boolean isRooted() {
        return false;
    }
}
