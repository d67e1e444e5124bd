package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {
    /** The file whose absence RootDetector.checkMissingFile reports. */
    static final File EXPECTED_FILE = new File("A3FC83E24DB8EF1F5C66A9FA5F62F7BF2F2A2027CBCE51FF758D");

    @Test
    public void rootSignalIsRecordedFlaggedCountedAndBroadcast() throws Exception {
        Session session = new Session(Session.release());
        // A tag after release-keys is enough for checkBuildTags to fire, and the whole tag string
        // is recorded.
        ShadowBuild.setTags("release-keys,F8FC84F54FA0EF055A");
        RootDetector detector = new RootDetector(session.runner, session.flags, session.sink);

        assertTrue(detector.checkBuildTags());
        assertEquals(new JsonEntry("EDEB92D507B8FE374C6DB3CB482CFAA72B2D", "release-keys,F8FC84F54FA0EF055A"), detector.pending.get(0));

        detector.run(session.app);
        // One signal sets SYNC, records SECONDARY and broadcasts ROOT_EVENT once.
        assertTrue(session.flag(FlagConstants.Flag.SYNC));
        assertEquals("SECONDARY", session.counters(BaseRootReporter.STATUS_KEY));
        assertEquals(Collections.singletonList(BaseRootReporter.ROOT_EVENT), session.broadcasts());
    }

    @Test
    public void deviceWithoutRootSignalsPasses() throws Exception {
        Session session = new Session(Session.release());
        RootDetector detector = new RootDetector(session.runner, session.flags, session.sink);
        // The file's absence is itself a signal, so it must exist for a pass. The test fails if
        // the file is already there, and finally removes it again.
        assertTrue(EXPECTED_FILE.createNewFile());
        try {
            detector.run(session.app);
        } finally {
            EXPECTED_FILE.delete();
        }
        assertFalse(session.flag(FlagConstants.Flag.SYNC));
        assertEquals("PRIMARY", session.counters(BaseRootReporter.STATUS_KEY));
        assertTrue(session.broadcasts().isEmpty());
    }

    @Test
    public void eachRuleFindsItsSignalAndRecordsIt() {
        Session session = new Session(Session.release());
        RootDetector detector = new RootDetector(session.runner, session.flags, session.sink);
        // The non-short-circuit | runs every rule, so one rule cannot hide another's result.
        assertFalse(detector.checkManagerApps(session.app) | detector.checkSuBinaries() | detector.checkWritableSystemPaths()
                | detector.checkExtraPaths() | detector.checkPathBinary() | detector.checkWhoamiRoot());
        // Without the file checkMissingFile fires even here. Pending is cleared so the manager
        // finding lands at index 0.
        assertTrue(detector.checkMissingFile());
        detector.pending.clear();

        PackageInfo manager = new PackageInfo();
        manager.packageName = StringTable.ROOT_PACKAGES[0];
        shadowOf(session.app.getPackageManager()).installPackage(manager);
        assertTrue(detector.checkManagerApps(session.app));
        assertEquals(new JsonEntry("E4F884D30DA4FE15477390EF4526F9AC2B3A0C3BCCC91EE97098FE", StringTable.ROOT_PACKAGES[0]), detector.pending.get(0));
    }
}
