package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import app.device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void getInstanceRunsEveryCheckOnceAndTheAppHearsOfThreats() throws Exception {
        // The singletons are cleared so getInstance builds everything anew, whatever ran before.
        SecurityManager.instance = null;
        DefaultInfoProvider.instance = null;
        DefaultSdkConfig.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // No installer and an unlisted signer, so several checks fail.
        Host.install(app, null, Host.certificate("App"));
        // Built before getInstance so its receiver hears the broadcasts of the start.
        Session listener = new Session(Session.release());

        DeviceInfo config = new DeviceInfo(true, new String[0], new String[0], app.getPackageName());
        // An array lets the lambda hand the instance back.
        SecurityManager[] started = new SecurityManager[1];
        List<Session.Sent> sent = Session.sent(() -> started[0] = SecurityManager.getInstance(app, config));
        SecurityManager manager = started[0];

        // A second call returns the same instance.
        assertSame(manager, SecurityManager.getInstance(app, config));
        assertEquals(9, manager.reporter.checks.size());
        // Each check records its result in the session's counters.
        assertTrue(DefaultSdkConfig.instance.getSessionState().counters.keySet().containsAll(Arrays.asList(
                BaseRootReporter.STATUS_KEY, FallbackKeyTask.FALLBACK_ALIAS, SecurityTask.TAG, PrimaryKeyTask.PRIMARY_ALIAS,
                ReportingBase.SUFFIX_NAME, BaseReporter.KEY_EVENT)));
        // The accessibility report closes the start.
        assertFalse(sent.get(sent.size() - 1).json.has(GroupReport.detailsKey));
        // Sideloaded with an unknown signer, on a device without a lock: the app is told.
        assertTrue(listener.broadcasts().containsAll(Arrays.asList(
                PrimaryKeyTask.PRIMARY_TAG, ReportingBase.MARKER_NAME, FlagHolder.tag)));
    }
}
