package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** A release build whose settings turn accessibility tracking on. */
    static DefaultInfoProvider tracking() {
        return new DefaultInfoProvider(new DeviceInfo(true, new String[0], new String[0], "app")) {
            @Override
            public ReportSettings getSettings() {
                return new DefaultStringProvider() {
                    @Override
                    public boolean isAccessibilityEnabled() {
                        return true;
                    }
                };
            }
        };
    }

    @Test
    public void accessibilityReportListsEnabledServicesOnlyWithTrackingOn() throws Exception {
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.applicationInfo = new ApplicationInfo();
        resolved.serviceInfo.applicationInfo.packageName = "com.example.reader";
        service.setResolveInfo(resolved);
        Session on = new Session(tracking());
        // The same service is listed twice, but the report holds its package once.
        shadowOf(on.app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(Arrays.asList(service, service));

        // The device answers the hidden service name with its accessibility manager.
        Context device = new ContextWrapper(on.app) {
            @Override
            public Object getSystemService(String name) {
                return super.getSystemService("EDFA94E411B8E31E4078A9FA5F".equals(name) ? ACCESSIBILITY_SERVICE : name);
            }
        };
        // Session.sent captures every report printed while run executes; the first one is checked.
        JSONObject report = Session.sent(() -> on.runner.run(device)).get(0).json;
        assertEquals("[\"com.example.reader\"]", report.getJSONArray(AccessibilityReporter.KEY_ACCESSIBILITY).toString());
        assertEquals(on.app.getPackageName(), report.getJSONObject("app").getString(AppInfoBuilder.KEY_PACKAGE));

        // The default release settings have tracking off, so the report has no accessibility key
        // at all rather than an empty list.
        Session off = new Session(Session.release());
        assertFalse(Session.sent(() -> off.runner.run(off.app)).get(0).json.has(AccessibilityReporter.KEY_ACCESSIBILITY));
    }

    @Test
    public void levelZeroOnTheMainThreadSendsACopyOnANewThread() throws Exception {
        Session session = new Session(Session.release());
        NoopFeature reporter = new NoopFeature(session.runner, session.app);
        reporter.addString("key", "value");

        // Pending is already empty when dispatch returns, yet the report still holds the value, so
        // a copy is what gets sent.
        List<Session.Sent> sent = Session.sent(() -> {
            reporter.dispatch("group", 0);
            assertTrue(reporter.pending.isEmpty());
        });
        assertEquals(1, sent.size());
        // Session.sent joins the threads started during the task, so the report is in the list by
        // now.
        assertNotSame(Thread.currentThread(), sent.get(0).thread);
        assertEquals("value", sent.get(0).json.getJSONObject(GroupReport.detailsKey).getJSONObject(GroupReport.itemsKey).getString("key"));
    }

    @Test
    public void otherLevelsSendAtOnceAndEmptyBatchesAreRefused() throws Exception {
        Session session = new Session(Session.release());
        NoopFeature reporter = new NoopFeature(session.runner, session.app);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Host.certificate("Signer").toByteArray()));
        reporter.addCertificate("certificate", certificate);
        // A null value is sent as a fixed string instead of being dropped.
        reporter.addString("missing", null);

        List<Session.Sent> sent = Session.sent(() -> reporter.dispatch("group", 1));
        // Level 1 sends on the calling thread.
        assertSame(Thread.currentThread(), sent.get(0).thread);
        JSONObject details = sent.get(0).json.getJSONObject(GroupReport.detailsKey);
        assertEquals("group", details.getString(GroupReport.idKey));
        assertEquals("CN=Signer", details.getJSONObject(GroupReport.itemsKey).getJSONObject("certificate").getString(CertificateInfo.SUBJECT_NAME_KEY));
        assertEquals("E2EC9BED", details.getJSONObject(GroupReport.itemsKey).getString("missing"));

        // The first dispatch emptied the batch, so a second one with nothing added sends nothing.
        assertTrue(Session.sent(() -> reporter.dispatch("group", 1)).isEmpty());
    }

    @Test
    public void flushSkipsOnlyABatchLikeTheLastOneSent() throws Exception {
        Session session = new Session(Session.release());
        NoopFeature reporter = new NoopFeature(session.runner, session.app);
        reporter.addString("first", "1");
        assertEquals(1, Session.sent(() -> reporter.flush("group", 1)).size());

        reporter.addString("first", "1");
        // The same entries as the last batch sent are not sent again, but pending is still
        // emptied.
        assertTrue(Session.sent(() -> reporter.flush("group", 1)).isEmpty());
        assertTrue(reporter.pending.isEmpty());

        reporter.addString("second", "2");
        // Any batch that differs from the last one sent is sent.
        assertEquals(1, Session.sent(() -> reporter.flush("group", 1)).size());
    }

    @Test
    public void broadcastsOnlyAtLevelOne() {
        Session session = new Session(Session.release());
        // Only level 1 reaches the app as a broadcast.
        session.sink.reportError(0, "level 0");
        session.sink.reportError(1, "level 1");
        session.sink.reportError(2, "level 2");
        assertEquals(Collections.singletonList("level 1"), session.broadcasts());
    }
}
