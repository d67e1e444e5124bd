package app.security;

import android.content.Context;

public class SecurityCheck extends ReportingBase {
    public static final String PACKAGE_PREFIX = StringDecoder.decodeText("EFF69AAF03A5EE0E467DA4A05028F6AF272722");
    public static final String INSTALLER_NAME = StringDecoder.bytesToText(StringDecoder.textToBytes("EFF69AAF0ABEEB0B4C7DEEEF563DF5AA3C222021"));
    public final ReportTarget settings;

    public SecurityCheck(ReportRunner runner, FlagWriter flagWriter, ResultSink configSink, ReportTarget settings) {
        super(runner, flagWriter, configSink);
        this.settings = settings;
    }

    /**
     * The installer result is written to the flag before SyncState is built. The second installer
     * reading runs after it, so it can add its own string after the first one's.
     */
    private SyncState buildResult(Context context) {
        boolean installerKnown = isInstallerKnown();
        saveFlag(installerKnown);
        return new SyncState(installerKnown, checkInstaller(context), true);
    }

    @Override
    public void run(Context context) {
        runChecks(context);
    }

    /**
     * Returns true when Installer.findUnknownInstaller finds nothing; otherwise the found value is recorded
     * and the check fails.
     */
    public final boolean checkInstaller(Context context) {
        String installer = Installer.findUnknownInstaller(context, settings.getStorePrefixes());
        if (installer == null) {
            return true;
        }
        addString(StringDecoder.decodeText("F9F798E704A2E915487889E05539F9A72228313CD0D32CEA698FF9E0497C3B89FAFC"), installer);
        return false;
    }

    /**
     * The build runs inside runTimed, and its outcome is passed to applyResult in the base class.
     */
    public void runChecks(Context context) {
        super.applyResult(runTimed(() -> buildResult(context)));
    }

    public final boolean isInstallerKnown() {
        return checkPrefixes(settings.getInstaller());
    }

    // The name is accepted when it starts with one of the known prefixes or one of the configured ones.
    public final boolean checkPrefixes(String packageName) {
        if (packageName == null) {
            packageName = StringDecoder.decodeText("EDFD95");
        }
        boolean storeMatched = matchesPrefix(packageName, PACKAGE_PREFIX);
        boolean installerMatched = matchesPrefix(packageName, SecurityCheck.INSTALLER_NAME);
        boolean configuredMatched = false;
        // Every configured entry is checked with no early exit, so an empty store list simply
        // adds no matches.
        for (String prefix : settings.getStorePrefixes()) {
            configuredMatched |= matchesPrefix(packageName, prefix);
        }
        // One match is enough. Only a name that matches none of the prefixes is recorded through
        // addString.
        boolean matched = installerMatched || storeMatched || configuredMatched;
        if (!matched) {
            addString(StringDecoder.bytesToText(StringDecoder.textToBytes("F9F798E704A2E915487889E05539F9A72228313CD0D32CEA698FF9E0")), packageName);
        }
        return matched;
    }

    public final boolean matchesPrefix(String input, String prefix) {
        return input.startsWith(prefix);
    }
}
