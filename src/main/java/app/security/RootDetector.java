/*
 * Runs a series of root indicators and passes the combined outcome to
 * BaseRootReporter.sendResults. The indicators are file and path probes, shell commands, command
 * output matches, build tags, installed, running and recently used packages, native checks and the
 * current user id. Each positive check calls addString with a label and a detail. Most checks stop
 * at the first hit in their own list. run goes through reportResult, which hands runChecks to
 * runTimed and forwards the resulting SyncState. When tracking is enabled, hideDetails swaps
 * package and process names in the recorded details for a fixed string.
 */
package app.security;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class RootDetector extends BaseRootReporter {
    /**
     * Read once from the sink's config at construction. API levels 2 and 3 add one extra
     * executable check in runChecks.
     */
    public final int apiLevel;
    /**
     * Copies ReportRunner.isTrackingEnabled at construction. When true, matched package or process
     * names are masked in the recorded details.
     */
    public final boolean hideDetails;

    public RootDetector(ReportRunner reportRunner, FlagWriter writer, ResultSink reportConfig) {
        super(reportRunner, writer, reportConfig);
        this.apiLevel = reportConfig.getConfig().getApiLevel();
        this.hideDetails = reportRunner.isTrackingEnabled();
    }

    // Every check runs (non-short-circuit |); the SyncState flags are true when a group found nothing.
    private SyncState runChecks(Context context) {
        // The first group covers build tags, hooking apps, one command result, su binaries, extra
        // paths and the environment path scan. Every call runs even after an earlier one returned
        // true, so each matching check records its own detail.
        boolean found = checkBuildTags() | checkHookingApps(context) | checkCommandResult(StringDecoder.decodeText("FEF6D9F207A8FF0E4C"), StringDecoder.bytesToText(StringDecoder.textToBytes("BC"))) | checkSuBinaries() | checkExtraPaths() | checkPathBinary();
        if (this.apiLevel == 2 || this.apiLevel == 3) {
            found |= checkExecutable(StringDecoder.bytesToText(StringDecoder.textToBytes("FFEC")));
        }
        boolean foundInProcesses = found | checkRunningProcesses(context);
        // Usage statistics are only queried on API 22 (LOLLIPOP_MR1) and above. Older devices skip
        // this indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            foundInProcesses |= checkUsageStats(context);
        }
        boolean foundInCommands = foundInProcesses | checkCommandOutput(StringDecoder.bytesToText(StringDecoder.textToBytes("FCEA"))) | checkCommandOutput(StringDecoder.bytesToText(StringDecoder.textToBytes("FCEAD7AC23"))) | checkCommandOutput(StringDecoder.bytesToText(StringDecoder.textToBytes("FCEAD7AC07")));
        // rootFound folds in every earlier result, so a hit from any earlier group also clears the
        // first SyncState flag. The native and binary groups below are computed independently of
        // it.
        boolean rootFound = checkManagerApps(context) | foundInCommands | checkMissingFile() | checkWritableSystemPaths();
        boolean nativeFound = checkNativeFlag() | checkShellPaths(StringDecoder.bytesToText(StringDecoder.textToBytes("FFEC"))) | checkSystemProps();
        boolean binaryFound = checkPathExists(StringDecoder.bytesToText(StringDecoder.textToBytes("EEEC84F800A4F2"))) | checkExecutable(StringDecoder.bytesToText(StringDecoder.textToBytes("EEEC84F800A4F2")));
        boolean binaryOrUserFound = checkShellPaths(StringDecoder.bytesToText(StringDecoder.textToBytes("EEEC84F800A4F2"))) | binaryFound | checkWhoamiRoot();
        // Each flag is the negation of its group. For example, if only an su file exists among the
        // listed paths, the result is SyncState(false, true, true).
        return new SyncState(!rootFound, !nativeFound, !binaryOrUserFound);
    }

    @Override
    public void run(Context context) {
        reportResult(context);
    }

    public final boolean checkSuBinaries() {
        // Examines the listed paths in order and records the first one that exists; later paths
        // are not examined.
        for (String suPath : StringTable.SU_PATHS) {
            if (new File(suPath).exists()) {
                addString(StringDecoder.decodeText("EDEB92C70BA7EF0F7966A5FD4323EC"), suPath);
                return true;
            }
        }
        return false;
    }

    public final boolean checkShellPaths(String directory) {
        for (String directory2 : StringTable.SHELL_PATHS) {
            // Joins each shell path and the argument with a StringDecoder separator. It counts as
            // found when the command starts and yields a first token; an IOException or no token
            // means not found.
            if (runCommand(directory2 + StringDecoder.decodeText("AC") + directory) != null) {
                addString(StringDecoder.bytesToText(StringDecoder.textToBytes("EFF899C41AAEE9095D7183E14B20F9A52A1C363CD1DA28ED759EF2")), directory2 + StringDecoder.bytesToText(StringDecoder.textToBytes("AC")) + directory);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the trimmed first token of the process's standard output. It returns null when exec
     * throws IOException or no token is available. The return value is computed before the finally
     * block, so reading completes before the process is destroyed.
     */
    public final String runCommand(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            if (inputStream != null) {
                return readFirstToken(inputStream);
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public final boolean checkWritableSystemPaths() {
        for (String writablePath : StringTable.WRITABLE_PATHS) {
            // canWrite reports whether this process may write the path. The first writable entry
            // is recorded and ends the scan.
            if (new File(writablePath).canWrite()) {
                addString(StringDecoder.decodeText("EDEB92C70DA7EE195B6797FC4F39F9A9222C"), writablePath);
                return true;
            }
        }
        return false;
    }

    public final boolean checkRunningProcesses(Context context) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses;
        ActivityManager activitymanager = (ActivityManager) context.getSystemService(StringDecoder.decodeText("EDFA83E814A2FE05"));
        // A missing ActivityManager or a null process list counts as not found rather than
        // failing.
        if (activitymanager == null || (runningAppProcesses = activitymanager.getRunningAppProcesses()) == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo runningappprocessinfo : runningAppProcesses) {
            String processName = runningappprocessinfo.processName;
            if (processName != null) {
                // A process name matches when it contains any listed root package, or else the
                // marker string. The first match returns, so at most one detail is recorded per
                // call.
                for (String rootPackage : StringTable.ROOT_PACKAGES) {
                    if (processName.contains(rootPackage)) {
                        addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAA5F40CA5E3124E47B5DE5422FBAE3D3A2026FEDE0BEC6A94EEFC4A7C2181EBFC85")), this.hideDetails ? StringDecoder.bytesToText(StringDecoder.textToBytes("F8EB82E4")) : processName);
                        return true;
                    }
                }
                String marker = "E1F890E811A0";
                if (processName.contains(StringDecoder.bytesToText(StringDecoder.textToBytes(marker)))) {
                    addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAA5F40CA5E3124E47B5DE5422FBAE3D3A2026FEDE0BEC6A94EEFC4A7C2181EBFC85")), this.hideDetails ? StringDecoder.bytesToText(StringDecoder.textToBytes("F8EB82E4")) : processName);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkSystemProps() {
        // Uses short-circuit ||, unlike runChecks. The commands stop at the first one whose output
        // equals its expected string, and only that one is recorded.
        return checkCommandResult(StringDecoder.decodeText("E5F79EF54CB8FC1F0779A1E94F3EF3943E2F36"), StringDecoder.bytesToText(StringDecoder.textToBytes("FFED98F112AEEE"))) || checkCommandResult(StringDecoder.bytesToText(StringDecoder.textToBytes("E5F79EF54CB8FC1F0779A1E94F3EF3943E2F3631")), StringDecoder.bytesToText(StringDecoder.textToBytes("FFED98F112AEEE"))) || checkCommandResult(StringDecoder.bytesToText(StringDecoder.textToBytes("E5F79EF54CB8FC1F0779A1E94F3EF3943D2C3723D6DE1A")), StringDecoder.bytesToText(StringDecoder.textToBytes("FFED98F112AEEE"))) || checkCommandResult(StringDecoder.bytesToText(StringDecoder.textToBytes("FCFC85F20BB8FE524475A7E75526B6A3272D20")), StringDecoder.bytesToText(StringDecoder.textToBytes("BD")));
    }

    public final boolean checkUsageStats(Context context) {
        UsageStatsManager usagestatsmanager = (UsageStatsManager) context.getSystemService(StringDecoder.decodeText("F9EA96E607B8FE1D5D67"));
        if (usagestatsmanager == null) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Looks back 100,000,000 ms, about 27.8 hours.
        List<UsageStats> queryUsageStats = usagestatsmanager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTimeMillis - 100000000, currentTimeMillis);
        // A null result counts as not found. An empty list simply falls through the loop to false.
        if (queryUsageStats == null) {
            return false;
        }
        // Applies the same matching rule as checkRunningProcesses, but to packages with usage
        // records in the queried window.
        for (UsageStats usageStats : queryUsageStats) {
            String packageName = usageStats.getPackageName();
            if (packageName != null) {
                for (String rootPackage : StringTable.ROOT_PACKAGES) {
                    if (packageName.contains(rootPackage)) {
                        addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAA5F40CA5E3124E47B5DE5422FBAE3D3A2026ECC91EF16FB0FBEB667A2A92")), this.hideDetails ? StringDecoder.bytesToText(StringDecoder.textToBytes("F8EB82E4")) : packageName);
                        return true;
                    }
                }
                String marker = "E1F890E811A0";
                if (packageName.contains(StringDecoder.bytesToText(StringDecoder.textToBytes(marker)))) {
                    addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAA5F40CA5E3124E47B5DE5422FBAE3D3A2026ECC91EF16FB0FBEB667A2A92")), this.hideDetails ? StringDecoder.bytesToText(StringDecoder.textToBytes("F8EB82E4")) : packageName);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkPathExists(String path) {
        // Concatenates each prefix directly with path, so any separator must already be part of
        // the strings. The first existing file is recorded.
        for (String attestationPrefix : StringTable.PATH_PREFIXES) {
            if (new File(attestationPrefix + path).exists()) {
                addString(StringDecoder.decodeText("EDEB92C30BA5EB0E4071B3DE5428EBAE203D"), attestationPrefix + path);
                return true;
            }
        }
        return false;
    }

    public final String readUserId() {
        Process process = null;
        try {
            // Runs a fixed command and returns its trimmed first token. Unlike runCommand, every
            // Exception is caught here, and any failure or empty output gives null.
            String command = StringDecoder.decodeText("EBFC83F110A4FA5C5B7BEEEA432FEDAC29282739DA");
            process = Runtime.getRuntime().exec(command);
            InputStream exec = process.getInputStream();
            if (exec != null) {
                return readFirstToken(exec);
            }
        } catch (Exception e) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    /**
     * True once the process starts, whatever its exit status or output; only an IOException gives
     * false. The started process is destroyed at once, closing its streams.
     */
    public final boolean canExecute(String command) {
        boolean started = false;
        try {
            Process process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            process.destroy();
            if (inputStream != null) {
                started = true;
            }
            return started;
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean checkMissingFile() {
        // Here a hit means the fixed file does not exist. The method then returns true and records
        // that path.
        boolean missing = !new File(StringDecoder.decodeText("A3FC83E24DB8EF1F5C66A9FA5F62F7BF2F2A2027CBCE51FF758D")).exists();
        if (missing) {
            addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAB8F50388EF0E5D7DA6E7452CECAE03203626D6D318")), StringDecoder.bytesToText(StringDecoder.textToBytes("A3FC83E24DB8EF1F5C66A9FA5F62F7BF2F2A2027CBCE51FF758D")));
        }
        return missing;
    }

    public final boolean checkCommandOutput(String command) {
        String runCommand = runCommand(command);
        if (runCommand == null) {
            return false;
        }
        // Searches the output from runCommand for any listed root package, then for the marker.
        // The detail is the matched text when details are shown, and the command itself when
        // hideDetails is set.
        for (String rootPackage : StringTable.ROOT_PACKAGES) {
            if (runCommand.contains(rootPackage)) {
                addString(StringDecoder.decodeText("E5EAA5F40CA5E3124E47B5DE5422FBAE3D3A2026EFEE"), !this.hideDetails ? rootPackage : command);
                return true;
            }
        }
        String marker = "E1F890E811A0";
        if (runCommand.contains(StringDecoder.decodeText(marker))) {
            addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAA5F40CA5E3124E47B5DE5422FBAE3D3A2026EFEE")), !this.hideDetails ? StringDecoder.bytesToText(StringDecoder.textToBytes(marker)) : command);
            return true;
        }
        return false;
    }

    public final boolean checkWhoamiRoot() {
        String userId = readUserId();
        // Matches only when the trimmed output equals the expected string exactly. Null output or
        // any other value is not found.
        if (userId == null || !userId.trim().equals(StringDecoder.decodeText("BD"))) {
            return false;
        }
        addString(StringDecoder.bytesToText(StringDecoder.textToBytes("EFF192E2099BF8135971B2FA5F09FDA93B2E2234DDD11A")), StringDecoder.bytesToText(StringDecoder.textToBytes("F8EB82E4")));
        return true;
    }

    public final boolean checkPathBinary() {
        // Splits an environment variable's value on a separator and looks for the named file in
        // each directory. The first directory containing it is recorded.
        for (String directory : System.getenv(StringDecoder.decodeText("DCD8A3C9")).split(StringDecoder.bytesToText(StringDecoder.textToBytes("B6")))) {
            if (new File(directory, StringDecoder.bytesToText(StringDecoder.textToBytes("FFEC"))).exists()) {
                addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAA4F42DA5DA1D5D7C")), directory);
                return true;
            }
        }
        return false;
    }

    public final boolean checkBuildTags() {
        String tags = Build.TAGS;
        // A null Build.TAGS counts as not found. Otherwise any tag string containing the substring
        // matches and is recorded in full.
        boolean found = tags != null && tags.contains(StringDecoder.decodeText("F8FC84F54FA0EF055A"));
        if (found) {
            addString(StringDecoder.decodeText("EDEB92D507B8FE374C6DB3CB482CFAA72B2D"), tags);
        }
        return found;
    }

    public final boolean checkNativeFlag() {
        // The result comes entirely from native code. When true, the detail is a fixed string
        // rather than a path or name.
        if (NativeBridge.nativeStatus()) {
            addString(StringDecoder.decodeText("FEF698F52CAAFE155F71"), StringDecoder.bytesToText(StringDecoder.textToBytes("F8EB82E4")));
            return true;
        }
        return false;
    }

    public final ApplicationInfo getAppInfo(Context context, String packageName) {
        try {
            // Flags 0 request no extra data. A package that is not installed gives null instead of
            // an exception.
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public final String readFirstToken(InputStream inputStream) {
        try {
            // Reads up to the first delimiter match and trims it. An empty stream throws
            // NoSuchElementException inside Scanner, which becomes null.
            return new Scanner(inputStream).useDelimiter(StringDecoder.decodeText("D0D8")).next().trim();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    public final String[] getSourceDirs(Context context, String[] packageNames) {
        ArrayList<String> arrayList = new ArrayList<>();
        // Collects the sourceDir of each named package that is installed and skips missing ones.
        // The result can therefore be shorter than the input, or empty.
        for (String packageName : packageNames) {
            ApplicationInfo applicationInfo = getAppInfo(context, packageName);
            if (applicationInfo != null) {
                arrayList.add(applicationInfo.sourceDir);
            }
        }
        return arrayList.toArray(new String[0]);
    }

    public final boolean checkHookingApps(Context context) {
        String[] nativeNames = NativeBridge.nativeNames();
        // A null name list from native code skips the check. Otherwise the installed packages'
        // source directories go to nativeCheck, which decides the result on its own.
        if (nativeNames == null) {
            return false;
        }
        boolean found = NativeBridge.nativeCheck(getSourceDirs(context, nativeNames));
        if (found) {
            addString(StringDecoder.decodeText("EDEB92C012A0F93D5F75A9E2472FF4AE"), StringDecoder.bytesToText(StringDecoder.textToBytes("E2F883E814AE")));
        }
        return found;
    }

    public final boolean checkExtraPaths() {
        // Each entry is tried with every prefix through checkPathExists. That method records the
        // first hit, and this loop stops there.
        for (String path : StringTable.EXTRA_PATHS) {
            if (checkPathExists(path)) {
                return true;
            }
        }
        return false;
    }

    public final boolean checkManagerApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : StringTable.ROOT_PACKAGES) {
            try {
                // getApplicationInfo throws NameNotFoundException for an absent package, and the
                // loop moves to the next name. The first installed package is recorded and ends
                // the check.
                packageManager.getApplicationInfo(packageName, 0);
                addString(StringDecoder.decodeText("E4F884D30DA4FE15477390EF4526F9AC2B3A0C3BCCC91EE97098FE"), this.hideDetails ? StringDecoder.decodeText("F8EB82E4") : packageName);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    public final boolean checkExecutable(String binaryPath) {
        // Succeeds as soon as the binary can be started, without looking at its output or exit
        // status, and records the binary path.
        boolean canExecute = canExecute(binaryPath);
        if (canExecute) {
            addString(StringDecoder.decodeText("EFF899C41AAEE9095D7183E14B20F9A52A"), binaryPath);
        }
        return canExecute;
    }

    public final boolean checkCommandResult(String command, String expected) {
        // Prefixes the command with a fixed string and compares the first output token with
        // expected exactly, so any extra text fails the match. The detail joins command and
        // expected with a fixed separator.
        String runCommand = runCommand(StringDecoder.decodeText("EBFC83F110A4FA5C") + command);
        boolean matches = runCommand != null && runCommand.equals(expected);
        if (matches) {
            addString(StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAA4F811BFEF117966AFFE433FECB20B383034D3E910")), command + StringDecoder.bytesToText(StringDecoder.textToBytes("ACA3D7")) + expected);
        }
        return matches;
    }

    public void reportResult(Context context) {
        // runChecks is handed to runTimed, and the SyncState it yields goes to sendResults, which
        // saves the retry flag and records the status.
        sendResults(runTimed(() -> runChecks(context)));
    }
}
