package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    Session session = new Session(Session.release());

    @Test
    public void flagsAndInstallIdSurviveANewInstance() {
        session.flags.writeFlag(FlagConstants.Flag.RETRY, true);
        session.flags.writeFlag(FlagConstants.Flag.SIGNATURE_MISMATCH, true);
        // Clearing RETRY must leave SIGNATURE_MISMATCH, set in between, as it was.
        session.flags.writeFlag(FlagConstants.Flag.RETRY, false);
        assertFalse(session.flag(FlagConstants.Flag.RETRY));
        assertTrue(session.flag(FlagConstants.Flag.SIGNATURE_MISMATCH));
        // A flag never written reads as false.
        assertFalse(session.flag(FlagConstants.Flag.ENABLED));
        // A new InstallId over the same app reads the same id, so the id was stored.
        assertEquals(session.holder.getInstallId().installId, new InstallId(session.app).installId);
    }

    @Test
    public void prefsFileNameOnceChosenIsReused() {
        StoredValueReader first = new StoredValueReader(session.app);
        // A name for the prefs file is chosen on first use. A second reader finds the value stored
        // under that name.
        assertNotEquals("", first.findExistingName(session.app, StoredValueReader.suspiciousNames));
        first.putString(StoredValueReader.valueKey, "stored");
        assertEquals("stored", new StoredValueReader(session.app).getStoredValue());
    }

    @Test
    public void hashedPrefsStillReadAKeyStoredPlain() {
        Host.algorithms();
        HashedKeyPrefs prefs = new HashedKeyPrefs(session.app);
        // Written straight to the underlying prefs under the raw key.
        prefs.prefs.edit().putString("plain", "old").commit();
        prefs.putString("hashed", "new");
        assertEquals("old", prefs.getString("plain"));
        assertEquals("new", prefs.getString("hashed"));
        // New keys are stored hashed, never under their plain name.
        assertFalse(prefs.prefs.contains("hashed"));
    }

    @Test
    public void assetCopyIsVerifiedByItsDigest() throws Exception {
        Host.algorithms();
        File apk = new File(session.app.getCacheDir(), "assets.apk");
        // Added as an asset path, a zip with an assets/ entry lets getAssets() serve the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + AssetVerifier.ASSET_NAME));
            zip.write("asset".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Context device = new ContextWrapper(session.app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        String expected = Host.hash("asset".getBytes(StandardCharsets.UTF_8));
        // A matching digest copies the asset to files/copy and returns its path; a wrong digest
        // gives null.
        assertEquals(new File(session.app.getFilesDir(), "copy").getAbsolutePath(), new AssetVerifier(device, "copy", expected).getVerifiedPath());
        assertNull(new AssetVerifier(device, "copy", Host.hash(new byte[0])).getVerifiedPath());
    }

    @Test
    public void keystoresOfAnotherProviderAreRefused() throws Exception {
        KeyStore other = KeyStore.getInstance(KeyStore.getDefaultType());
        SecretKeyStore.KeyConfig config = new SecretKeyStore.KeyConfig("alias", 32, "AES", 3, "GCM", "NoPadding");
        // A keystore from a provider other than the platform's is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new SecretKeyStore(config, other));
        assertThrows(IllegalArgumentException.class, () -> new KeyStoreChecker(config, other));
        assertThrows(IllegalArgumentException.class, () -> new PrivateKeyStore(new KeyStoreOperation.KeyAlias("alias", "DECAB6"), other, session.app, null));
        // A key size of 0 is refused by KeyConfig itself.
        assertThrows(IllegalArgumentException.class, () -> new SecretKeyStore.KeyConfig("alias", 0, "AES", 3, "GCM", "NoPadding"));
        new KeyStoreChecker(config, platformKeyStore());
    }

    /** A keystore whose provider has the platform keystore's name. */
    static KeyStore platformKeyStore() throws Exception {
        // The provider has the platform name but serves the JDK's PKCS12, so KeyStoreChecker
        // accepts it off a device.
        Provider platform = new Provider(KeyStoreOperation.PROVIDER_NAME, "1", "the platform keystore") { };
        platform.put("KeyStore.PKCS12", "sun.security.pkcs12.PKCS12KeyStore");
        return KeyStore.getInstance("PKCS12", platform);
    }

    @Test
    public void eachNewSecretKeyIsRandom() throws Exception {
        SecretKeyStore.KeyConfig config = new SecretKeyStore.KeyConfig(KeyStoreFactory.KEY_ALIAS, 32, "AES", 3, "GCM", "NoPadding");
        KeyStoreChecker store = new KeyStoreChecker(config, platformKeyStore());
        byte[] first = ((KeyStore.SecretKeyEntry) store.generateKey(new Date())).getSecretKey().getEncoded();
        byte[] second = ((KeyStore.SecretKeyEntry) store.generateKey(new Date())).getSecretKey().getEncoded();
        // Checks that the key bytes were filled in and that two calls give different keys.
        assertFalse(Arrays.equals(new byte[32], first));
        assertFalse(Arrays.equals(first, second));
    }
}
