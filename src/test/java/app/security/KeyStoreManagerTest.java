package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {

    @Test
    public void firstIdIsStoredAndAChangedIdIsFoundAndRecorded() throws Exception {
        Session first = new Session(Session.release());
        // Set before the manager runs, since getAlias reads it on every call.
        Settings.Secure.putString(first.app.getContentResolver(), Settings.Secure.ANDROID_ID, "first-id");
        new KeyStoreManager(first.runner, first.sink, first.app, first.sdk).run(first.app);
        // The first run only stores the id: it counts PRIMARY and broadcasts nothing.
        assertEquals("PRIMARY", first.counters(BaseReporter.KEY_EVENT));
        assertTrue(first.broadcasts().isEmpty());

        // A new Session in the same test still sees what the first one stored, so the second id is
        // compared with the first.
        Session later = new Session(Session.release());
        Settings.Secure.putString(later.app.getContentResolver(), Settings.Secure.ANDROID_ID, "second-id");
        JSONObject findings = Session.findings(() -> new KeyStoreManager(later.runner, later.sink, later.app, later.sdk).run(later.app));
        // The finding carries both the stored id and the new one.
        assertEquals("C3F593BB42first-idA0B999E415F1AAsecond-id", findings.getString("E8F093C00CAFF813407089EA6525F9A5292C"));
        assertEquals("SECONDARY", later.counters(BaseReporter.KEY_EVENT));
        assertEquals(Collections.singletonList(BaseReporter.KEY_EVENT), later.broadcasts());
    }

    @Test
    public void roundTripPassesOnlyWithTheStoredKeysOwnPair() throws Exception {
        // Registers the cipher name KeyStoreManager uses before any encryption is tried.
        Host.algorithms();
        Session session = new Session(Session.release());
        KeyStoreManager manager = new KeyStoreManager(session.runner, session.sink, session.app, session.sdk);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair stored = generator.generateKeyPair();
        // The chain's certificate is unrelated to the pair; only the private key and the public
        // key passed decide the result.
        Certificate[] chain = {CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Host.certificate("Key").toByteArray()))};
        assertTrue(manager.verifyRoundTrip(stored.getPublic(), new KeyStore.PrivateKeyEntry(stored.getPrivate(), chain), "data"));
        // A private key from another pair must fail the round trip.
        assertFalse(manager.verifyRoundTrip(stored.getPublic(), new KeyStore.PrivateKeyEntry(generator.generateKeyPair().getPrivate(), chain), "data"));
    }

    @Test
    public void keystoreThatCannotBeOpenedReadsAsClean() {
        Session session = new Session(Session.release());
        KeyStoreManager manager = new KeyStoreManager(session.runner, session.sink, session.app, session.sdk);
        // The platform keystore cannot be opened under Robolectric; that failure reads as neither
        // failed nor missing, and queues nothing.
        KeyStoreManager.KeyCheckResult result = manager.checkKeyState(session.app);
        assertFalse(result.roundTripFailed || result.entryMissing);
        assertTrue(manager.pending.isEmpty());
    }
}
