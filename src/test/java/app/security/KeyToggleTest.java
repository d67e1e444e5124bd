package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;

import java.security.Key;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyToggleTest {
    Session session = new Session(Session.release());

    /** A key whose load fails with the given code, 0 for none. */
    static final class FailingKey implements KeyOperation {
        final int loadError;
        boolean exists = true;
        int deleted;
        int created;

        FailingKey(int loadError) {
            this.loadError = loadError;
        }

        @Override
        public void delete() {
            deleted++;
            exists = false;
        }

        @Override
        public void create() {
            created++;
            exists = true;
        }

        @Override
        public boolean exists() {
            return exists;
        }

        @Override
        public Key getKey() throws SecurityCheckException {
            if (loadError != 0) {
                throw new SecurityCheckException(loadError, null);
            }
            return null;
        }
    }

    @Test
    public void unknownKeystoreSupportKeepsTheEnabledFlag() {
        assertNull(new KeyStoreSupport(session.app).isKeyAttestationSupported());
        // Both values are tried, so a run that forced the flag one way fails on the other.
        for (boolean enabled : new boolean[]{true, false}) {
            session.flags.writeFlag(FlagConstants.Flag.ENABLED, enabled);
            new BooleanUpdater(session.app, session.flags, session.sink).run(session.app);
            assertEquals(enabled, session.flag(FlagConstants.Flag.ENABLED));
        }
        // Keeping the flag is silent: nothing is broadcast for either value.
        assertTrue(session.broadcasts().isEmpty());
    }

    @Test
    public void deviceWithoutSecureLockSwitchesTheFlagOffAndReportsIt() {
        KeyRefreshUpdater updater = new KeyRefreshUpdater(new KeyguardChecker(session.app), session.flags, session.sink);
        shadowOf(session.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        updater.run(session.app);
        assertTrue(session.flag(FlagConstants.Flag.ENABLED));
        assertTrue(session.broadcasts().isEmpty());

        shadowOf(session.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        // This error gets the key recreated in the next test, but without a lock neither delete
        // nor create runs.
        FailingKey key = new FailingKey(-7779);
        updater.refreshKey(key);
        assertFalse(session.flag(FlagConstants.Flag.ENABLED));
        assertEquals(0, key.deleted + key.created);
        assertEquals(Collections.singletonList(FlagHolder.tag), session.broadcasts());
    }

    @Test
    public void refreshRecreatesAnInvalidatedKeyAndLeavesOtherErrors() {
        KeyRefreshUpdater updater = new KeyRefreshUpdater(new KeyguardChecker(session.app), session.flags, session.sink);
        shadowOf(session.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        // With a lock, -7779 gets the key deleted and recreated once, and the flag stays on.
        FailingKey invalidated = new FailingKey(-7779);
        updater.refreshKey(invalidated);
        assertEquals(1, invalidated.deleted);
        assertEquals(1, invalidated.created);
        assertTrue(session.flag(FlagConstants.Flag.ENABLED));

        // Any other load error, here -7778, leaves the key alone and turns the flag off.
        FailingKey broken = new FailingKey(-7778);
        updater.refreshKey(broken);
        assertEquals(0, broken.deleted + broken.created);
        assertFalse(session.flag(FlagConstants.Flag.ENABLED));

        // A key that loads does not turn the flag back on; it stays off from the step before.
        FailingKey healthy = new FailingKey(0);
        updater.refreshKey(healthy);
        assertEquals(0, healthy.deleted + healthy.created);
        assertFalse(session.flag(FlagConstants.Flag.ENABLED));
    }
}
