package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {
    static final String FINDING = "F9F798E704A2E915487889E05539F9A72228313CD0D32CEA698FF9E0";
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs the app from the given installer, null for none. The config lists
     * com.example.store, which the checks treat as a prefix.
     */
    Session installedBy(String installer) {
        Host.install(app, installer);
        return new Session(new DefaultInfoProvider(new DeviceInfo(true, new String[0], new String[]{"com.example.store"}, app.getPackageName())));
    }

    SecurityCheck check(Session session) {
        return new SecurityCheck(session.runner, session.flags, session.sink, session.sdk.getDeviceInfo());
    }

    @Test
    public void installerWithOfficialOrConfiguredPrefixPasses() throws Exception {
        Session session = installedBy(SecurityCheck.PACKAGE_PREFIX + ".store");
        check(session).run(app);
        assertEquals("PRIMARY", session.counters(ReportingBase.SUFFIX_NAME));
        // A passing installer sets SIGNATURE_MISMATCH and broadcasts nothing.
        assertTrue(session.flag(FlagConstants.Flag.SIGNATURE_MISMATCH));
        assertTrue(session.broadcasts().isEmpty());

        assertTrue(check(installedBy(SecurityCheck.INSTALLER_NAME)).isInstallerKnown());
        assertTrue(check(installedBy("com.example.store.beta")).isInstallerKnown());
    }

    @Test
    public void anotherInstallerFailsAndIsRecorded() throws Exception {
        Session session = installedBy("com.other.store");
        // The findings are the items of the batch that run sends.
        JSONObject findings = Session.findings(() -> check(session).run(app));

        assertEquals("com.other.store", findings.getString(FINDING));
        // Installer's second reading of the install source finds it too.
        assertEquals("com.other.store", findings.getString(FINDING + "497C3B89FAFC"));
        assertFalse(session.flag(FlagConstants.Flag.SIGNATURE_MISMATCH));
        assertEquals("SECONDARY", session.counters(ReportingBase.SUFFIX_NAME));
        assertTrue(session.broadcasts().contains(ReportingBase.MARKER_NAME));
    }

    @Test
    public void sideloadedAppFails() throws Exception {
        SecurityCheck check = check(installedBy(null));
        assertFalse(check.isInstallerKnown());
        // A missing installer is recorded as a fixed value under the same finding key.
        assertEquals(new JsonEntry(FINDING, "EDFD95"), check.pending.get(0));
    }
}
