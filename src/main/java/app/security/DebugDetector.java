/*
 * Checks whether the app is marked debuggable, whether a debugger is connected, and whether a
 * counter read from a file is positive, then passes the timed result to SecurityTask.applyResult.
 * buildResult folds the debug checks into the first SyncState flag and the file check into the
 * second, each inverted so true means nothing was found, and sets the third to true. Each positive
 * check records an error through recordError before returning true.
 */
package app.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DebugDetector extends SecurityTask {
    public DebugDetector(ReportRunner reportRunner, FlagWriter storeManager, ResultSink configManager) {
        super(reportRunner, storeManager, configManager);
    }

    private SyncState buildResult(Context context) {
        boolean debuggerAttached = checkDebuggerAttached();
        // Non-short-circuit | runs every check, so each one records its own error even when an
        // earlier one already fired.
        boolean debuggable = checkDebuggableFlag(context) | debuggerAttached | alwaysClean();
        boolean traced = checkFileCounter();
        return new SyncState(
                !debuggable, !traced, true
        );
    }

    @Override
    public void run(Context context) {
        runCheck(context);
    }

    public final boolean checkDebuggableFlag(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            recordError(StringDecoder.decodeText("E5EAB6F112A7E31F4860A9E1480BF4AA290C2B34DDD11AE1"));
            return true;
        }
        return false;
    }

    public void runCheck(Context context) {
        // Wrapping buildResult in runTimed makes the applied state carry how long the checks took.
        super.applyResult(runTimed(() -> buildResult(context)));
    }

    // Reads the file up to the first line starting with the prefix and flags a positive number after it.
    public final boolean checkFileCounter() {
        BufferedReader bufferedReader;
        InputStreamReader inputStreamReader;
        String prefix = StringDecoder.decodeText("D8EB96E207B9DA154D");
        // Any failure while opening, reading or parsing, including a missing file or a non-numeric
        // value, falls into the empty catch and counts as not found.
        try (FileInputStream fileInputStream = new FileInputStream(StringDecoder.bytesToText(StringDecoder.textToBytes("A3E985EE01E4F9194572EFFD522CECBE3D")))) {
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader, 1000);
            String line;
            while (true) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                } else if (line.length() > prefix.length() && line.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
                    // Parsing starts one character past the prefix to skip a separator;
                    // Integer.decode also accepts hex or octal, e.g. "0x10" gives 16, and a line
                    // holding only the separator throws and counts as not found.
                    if (Integer.decode(line.substring(prefix.length() + 1).trim()) > 0) {
                        recordError(StringDecoder.bytesToText(StringDecoder.textToBytes("E4F884D510AAE9195B44A9EA")));
                        return true;
                    }
                    // The first matching line decides; a zero or negative value ends the scan
                    // without flagging.
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public final boolean checkDebuggerAttached() {
        if (Debug.isDebuggerConnected()) {
            recordError(StringDecoder.decodeText("E5EAB3E400BEED1B4C6683E14823FDA83A2C21"));
            return true;
        }
        return false;
    }

    public final boolean alwaysClean() {
        return false;
    }
}
