package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Process;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class SignatureCheckerTest {
    Application app = RuntimeEnvironment.getApplication();
    Signature signer;

    @Before
    public void signApp() throws Exception {
        Host.algorithms();
        signer = Host.certificate("App");
        // Every test runs on an app installed from com.android.vending and signed by the one
        // certificate CN=App.
        Host.install(app, "com.android.vending", signer);
    }

    SignatureChecker checker(Session session) {
        return new SignatureChecker(session.runner, session.flags, session.sink, session.sdk.getDeviceInfo(), session.config);
    }

    @Test
    public void oneAllowedSigningCertificatePasses() throws Exception {
        // Allowing the signer's hash passes: PRIMARY stays clear and nothing is broadcast.
        Session session = new Session(Session.release(Host.hash(signer.toByteArray()).toLowerCase()));
        checker(session).run(app);

        assertFalse(session.flag(FlagConstants.Flag.PRIMARY));
        assertEquals("PRIMARY", session.counters(PrimaryKeyTask.PRIMARY_ALIAS));
        assertTrue(session.broadcasts().isEmpty());
    }

    @Test
    public void unknownSigningCertificateFailsAndIsRecordedWithItsCertificate() throws Exception {
        // The hash of a single zero byte allows no real signer, so the app's signer is unknown.
        Session session = new Session(Session.release(Host.hash(new byte[1])));
        JSONObject findings = Session.findings(() -> checker(session).run(app));

        String hash = Host.hash(signer.toByteArray());
        assertEquals(hash, findings.getString("E4F884C80CBDEB10407093E74123F9BF3B3B2011D6DA1AF668"));
        // The finding carries the certificate itself, read back here by its subject name.
        assertEquals("CN=App", findings.getJSONObject("EFFC85F50BADE31F4860A5C7482BF7").getString(CertificateInfo.SUBJECT_NAME_KEY));
        // Installer's second reading of the signers finds the same one.
        assertEquals(hash, findings.getString("E4F884C80CBDEB10407093E74123F9BF3B3B2011D6DA1AF668B3FBF16E6B2A"));
        assertTrue(session.flag(FlagConstants.Flag.PRIMARY));
        assertEquals(Collections.singletonList(PrimaryKeyTask.PRIMARY_TAG), session.broadcasts());
    }

    @Test
    public void secondSignerWrongPackageNameAndSessionIdFail() throws Exception {
        String hash = Host.hash(signer.toByteArray());
        // The signer is allowed, but the config names another package and sets a session id. So
        // the checks below fail on name and token, not on signer.
        Session session = new Session(new DefaultInfoProvider(new DeviceInfo(true, new String[]{hash}, new String[0], "com.example.other")) {
            @Override
            public String getSessionId() {
                return "session-1";
            }
        });
        SignatureChecker checker = checker(session);

        // These checks return true when they find a problem. Two signers fail even when both are
        // allowed; one allowed signer passes.
        assertTrue(checker.checkSignatures(new Signature[]{signer, signer}));
        assertFalse(checker.checkSignatures(new Signature[]{signer}));
        // Null when every signer of the app is allowed.
        assertNull(Installer.findUnknownSigner(app, new String[]{hash}));
        assertTrue(checker.checkPackageName(app, app.getPackageName()));
        assertTrue(checker.checkSourceToken());
        // A uid name that differs from the package name is a finding.
        shadowOf(app.getPackageManager()).setNameForUid(Process.myUid(), "com.example.shared");
        assertTrue(checker.checkUidName(app));
        // Each failing check appends one entry. The last three are, in order, package name,
        // session id and uid name.
        int last = checker.pending.size() - 1;
        assertEquals(new JsonEntry("E5F794EE10B9EF1F5D44A1ED4D2CFFAE00282830", app.getPackageName()), checker.pending.get(last - 2));
        assertEquals(new JsonEntry("FFFD9CC80CBFEF1B5B7DB4F76522F5BB3C26283CCCD81B", "session-1"), checker.pending.get(last - 1));
        assertEquals(new JsonEntry("E5F794EE10B9EF1F5D44A1ED4D2CFFAE00282830F1DC0BEC6A98", "com.example.shared"), checker.pending.get(last));
    }
}
