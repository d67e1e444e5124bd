/*
 * Supplies configuration through ConfigSource by wrapping one DeviceInfo in three inner providers:
 * settings, path lists and integer limits. The enabled value is read from deviceInfo once, in the
 * constructor. The path lists instead call deviceInfo again on every request. getInstance lazily
 * creates a single shared instance with double-checked locking.
 */
package app.security;

import app.device.DeviceInfo;

public class DefaultInfoProvider implements ConfigSource {

    // Singleton instance
    public static volatile DefaultInfoProvider instance;

    public final DeviceInfo deviceInfo;

    // Provider instances
    public final ReportSettings settings;
    public final PathLists pathLists;
    public final Limits limits;

    /**
     * Snapshot taken at construction; a later change in what deviceInfo.isEnabled() returns does
     * not reach this field or the inner providers that read it.
     */
    public final boolean enabled;

    public DefaultInfoProvider(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        this.settings = new DefaultStringProvider();
        this.pathLists = new DefaultArrayProvider();
        this.limits = new DefaultIntProvider();

        this.enabled = deviceInfo.isEnabled();
    }

    /**
     * Only the call that creates the instance uses its deviceInfo argument; every later call
     * returns that same instance and ignores its argument, even a different DeviceInfo.
     */
    public static DefaultInfoProvider getInstance(DeviceInfo deviceInfo) {
        if (instance == null) {
            synchronized (DefaultInfoProvider.class) {
                if (instance == null) {
                    instance = new DefaultInfoProvider(deviceInfo);
                }
            }
        }
        return instance;
    }

    @Override
    public Limits getLimits() {
        return limits;
    }

    /**
     * Non-static inner class so it can read the outer enabled field; the same holds for the other
     * two providers.
     */
    public class DefaultStringProvider implements ReportSettings {

        @Override
        public String getServerUrl() {
            return null;
        }

        @Override
        public String getApiKey() {
            // Decodes one of two encoded strings on every call, chosen by enabled; nothing is
            // cached.
            return enabled ? StringDecoder.decodeText("E4ED83F111F1A5531D77A5EA147FFBAA7E7F73318BDE1EB17DCAADB7317E7681EAFF91B901FBB9450761B3A3432CEBBF63786B34C8CE51E37388F4E1297420DAB5ABC3B24DBFEB105A71A3D14A22FF943E3B2A31E0DC11E16E92F3E1587B3D85E9C680F30BBFEF537670AFED193DF1BB2B252C3BDA800BE4708EFFE658712087D3F099E507B3") : StringDecoder.decodeText("E4ED83F111F1A5531D77A5EA147FFBAA7E7F73318BDE1EB17DCAADB7317E7681EAFF91B901FBB9450761B3A3432CEBBF63786B34C8CE51E37388F4E1297420DAB5ABC3B24DBFEB105A71A3D14A22FF942A2C330ADED31BF77394FEDA616F2A85D3EE85E816AEA5234D7BA3B15624E8AE22202B3082C91EE96F98F9DA6B7228BFE5F793E41A");
        }

        @Override
        public boolean isAccessibilityEnabled() {
            return false;
        }

        @Override
        public boolean isReportingEnabled() {
            return true;
        }

    }

    public class DefaultArrayProvider implements PathLists {

        /**
         * Each call goes straight to deviceInfo, so these arrays follow the live DeviceInfo rather
         * than the enabled snapshot.
         */
        @Override
        public String[] getSignatureHashes() {
            return deviceInfo.getSignatureHashes();
        }

        @Override
        public String[] getStorePrefixes() {
            return deviceInfo.getStorePrefixes();
        }

        @Override
        public String[] getPackageNames() {
            // Always a one-element array; the element is whatever getPackageName returns, null
            // included.
            return new String[]{ deviceInfo.getPackageName() };
        }

    }

    public class DefaultIntProvider implements Limits {

        /**
         * The first four limits are 1 when enabled and 0 otherwise; the six after them are fixed
         * at 1 whatever enabled is.
         */
        @Override
        public int getVersionCode() {
            return enabled ? 1 : 0;
        }

        @Override
        public int getRetryCount() {
            return enabled ? 1 : 0;
        }

        @Override
        public int getMaxEvents() {
            return enabled ? 1 : 0;
        }

        @Override
        public int getMaxQueueSize() {
            return enabled ? 1 : 0;
        }

        @Override
        public int getTimeoutMs() {
            return 1;
        }

        @Override
        public int getMaxRetries() {
            return 1;
        }

        @Override
        public int getBatchSize() {
            return 1;
        }

        @Override
        public int getFlushIntervalSec() {
            return 1;
        }

        @Override
        public int getPort() {
            return 1;
        }

        @Override
        public int getApiLevel() {
            return 1;
        }

    }

    @Override
    public ReportSettings getSettings() {
        return settings;
    }

    /**
     * Both this and getAppName always return null, so callers must cope with null.
     */
    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public PathLists getPaths() {
        return pathLists;
    }

}
