package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugDetectorTest {

    @Test
    public void debuggableFlagIsRecordedAndCheckResultWritten() throws Exception {
        Session session = new Session(Session.release());
        // Or-ing keeps the other flags already set on the application info.
        session.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        DebugDetector detector = new DebugDetector(session.runner, session.flags, session.sink);

        assertTrue(detector.checkDebuggableFlag(session.app));
        // Cleared so the run below starts with no pending entry.
        assertEquals(new JsonEntry("E5EAB6F112A7E31F4860A9E1480BF4AA290C2B34DDD11AE1", "F8EB82E4"), detector.pending.get(0));
        detector.pending.clear();

        detector.run(session.app);
        assertTrue(session.flag(FlagConstants.Flag.CHECK_RESULT));
        // A debuggable app counts under SECONDARY and broadcasts the tag; a release app counts
        // PRIMARY.
        assertEquals("SECONDARY", session.counters(SecurityTask.TAG));
        assertTrue(session.broadcasts().contains(SecurityTask.TAG));
    }

    @Test
    public void releaseAppPasses() throws Exception {
        Session session = new Session(Session.release());
        // Clears only the debuggable bit.
        session.app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        new DebugDetector(session.runner, session.flags, session.sink).run(session.app);

        assertFalse(session.flag(FlagConstants.Flag.CHECK_RESULT));
        assertEquals("PRIMARY", session.counters(SecurityTask.TAG));
    }
}
