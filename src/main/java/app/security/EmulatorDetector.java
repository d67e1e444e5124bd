/*
 * Looks for signs of an emulated device by matching Build properties, telephony identifiers,
 * directories, command output and a DeviceRuleSet against known values, queuing a finding through
 * addString or addJson for each match. collectSignals groups the checks into three outcomes, build
 * and file checks, telephony, and command output, times them with runTimed and hands the SyncState
 * to applyState. Each state flag is inverted, so true means that group found nothing. Most single
 * checks stop at their first matching value; command entries and expected values are checked in
 * full.
 */
package app.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class EmulatorDetector extends FallbackKeyTask {

    public EmulatorDetector(ReportRunner runner, FlagWriter storage, ResultSink config) {
        super(runner, storage, config);
    }

    public static boolean isProductFlagged(EmulatorDetector detector) {
        return detector.checkProduct();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkSubscriberId(TelephonyManager telephonyManager) {
        // A null subscriber id, when the value is unavailable, counts as no match through
        // containsText.
        if (containsText(telephonyManager.getSubscriberId(), StringDecoder.decodeText("BFA8C7B354FBBA4C1924F0BE167DA8"))) {
            addString(StringDecoder.bytesToText(StringDecoder.textToBytes("EFF192E20998FF1E5A66A9EC433FD1AF")), telephonyManager.getSubscriberId());
            return true;
        }
        return false;
    }

    /**
     * Null-safe substring test, so callers can pass telephony values that may be missing.
     */
    public final boolean containsText(String text, String option) {
        if (text == null) {
            return false;
        }
        return text.contains(option);
    }

    public void collectSignals(Context context) {
        super.applyState(runTimed(() -> {
            // Single | instead of || runs every build check so each queues its own finding, e.g. a
            // matching manufacturer and a matching brand are both reported.
            boolean buildFound = isProductFlagged(this) | checkManufacturer() | checkBrand() | checkDevice() | checkModel() | checkHardware() | checkFingerprint() | checkSuspiciousFiles();
            boolean telephonyFound = checkTelephony(context);
            boolean commandFound = checkCommandEntries();
            // When rules match, only the first matching rule is reported, once as a tag string and
            // once as its JSON form, and it also sets one of the flags below.
            List<DeviceRuleSet.DeviceRule> rules = new DeviceRuleSet().matchingRules();
            if (!rules.isEmpty()) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E1540FEAAA202D"), rules.get(0).getTag());
                addJson(StringDecoder.bytesToText(StringDecoder.textToBytes("EAF89CE426AEFC154A7190FC492BF1A72B")), rules.get(0).toJson());
                if (StringDecoder.bytesToText(StringDecoder.textToBytes("EEF884E801")).equals(StringDecoder.bytesToText(StringDecoder.textToBytes("EAEC9BED")))) {
                    commandFound = true;
                } else {
                    buildFound = true;
                }
            }
            // Each flag is inverted, so a group that found nothing yields true.
            return new SyncState(
                    !buildFound, !telephonyFound, !commandFound
            );
        }));
    }

    public final boolean checkDevice() {
        // A substring test against Build.DEVICE, so an entry found anywhere in the value matches;
        // the loop stops at the first hit and queues only that entry.
        for (String device : Constants.DEVICES) {
            if (Build.DEVICE.contains(device)) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E15409FDBD272A20"), device);
                return true;
            }
        }
        return false;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkVoiceMailNumber(TelephonyManager telephonyManager) {
        if (containsText(telephonyManager.getVoiceMailNumber(), StringDecoder.decodeText("BDACC2B450FABD491920F9"))) {
            addString(StringDecoder.bytesToText(StringDecoder.textToBytes("EFF192E2099DE5154A718DEF4F21D6BE232B2027")), telephonyManager.getVoiceMailNumber());
            return true;
        }
        return false;
    }

    public final boolean checkFingerprint() {
        // Same first-hit substring pattern as checkDevice, here against Build.FINGERPRINT.
        for (String fingerprint : Constants.FINGERPRINTS) {
            if (Build.FINGERPRINT.contains(fingerprint)) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E1540BF1A5292C3725CDD411F1"), fingerprint);
                return true;
            }
        }
        return false;
    }

    public final boolean checkHardware() {
        for (String hardware : Constants.HARDWARE) {
            if (Build.HARDWARE.contains(hardware)) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E15405F9B92A3E2427DA"), hardware);
                return true;
            }
        }
        return false;
    }

    public final boolean checkManufacturer() {
        for (String manufacturer : Constants.MANUFACTURERS) {
            if (Build.MANUFACTURER.contains(manufacturer)) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E15400F9A53B2F2436CBC80DE06E"), manufacturer);
                return true;
            }
        }
        return false;
    }

    public final boolean checkModel() {
        for (String model : Constants.MODELS) {
            if (Build.MODEL.contains(model)) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E15400F7AF2B25"), model);
                return true;
            }
        }
        return false;
    }

    public final boolean checkProduct() {
        for (String product : Constants.PRODUCTS) {
            if (Build.PRODUCT.contains(product)) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E1541DEAA42A3C2621"), product);
                return true;
            }
        }
        return false;
    }

    // Runs one command per entry; flags any output when the entry has no expected values, else only matching outputs.
    public final boolean checkCommandEntries() {
        boolean flag = false;
        for (CheckEntry entry : Constants.CHECK_ENTRIES) {
            // Each entry name is appended to a fixed decoded command prefix and run as one line; a
            // null result, from a failed start or no output token, skips the entry.
            String output = execShellLine(StringDecoder.decodeText("EBFC83F110A4FA5C") + entry.name);
            if (output != null) {
                // |= keeps scanning after a hit, so every entry runs and can queue its own
                // finding.
                flag |= entry.values == null ? flagNonEmptyOutput(entry, output) : matchesExpectedValue(entry, output);
            }
        }
        return flag;
    }

    public final boolean checkSuspiciousFiles() {
        for (String fileName : Constants.FILE_NAMES) {
            File f = new File(fileName);
            try {
                // Only an existing directory counts; a plain file with that name, or a path the
                // SecurityException blocks, is skipped, and the finding carries a fixed value
                // rather than the path.
                if (f.exists() && f.isDirectory()) {
                    addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E1541DEAA42A3C2621"), StringDecoder.decodeText("CEF582E431BFEB1F4267"));
                    return true;
                }
            } catch (SecurityException ignored) {
            }
        }
        return false;
    }

    @Override
    public void run(Context context) {
        collectSignals(context);
    }

    public final String readFirstToken(InputStream is) {
        Scanner s;
        try {
            // The stream is split on a decoded delimiter pattern and only the first token is
            // returned, trimmed; an empty stream makes next throw NoSuchElementException, which
            // returns null.
            s = new Scanner(is).useDelimiter(StringDecoder.decodeText("D0D8"));
            return s.next().trim();
        } catch (NoSuchElementException n) {
            return null;
        }

    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkLine1Number(TelephonyManager telephonyManager) {
        if (containsText(telephonyManager.getLine1Number(), StringDecoder.decodeText("BDACC2B457F9BB491C"))) {
            addString(StringDecoder.bytesToText(StringDecoder.textToBytes("EFF192E20987E3124C258EFB4B2FFDB9")), telephonyManager.getLine1Number());
            return true;
        }
        return false;
    }

    /**
     * Compares the exact output with every expected value, queuing name plus output for each match
     * rather than only the first; any match makes the result true.
     */
    public final boolean matchesExpectedValue(CheckEntry checkEntry, String output) {
        boolean flag = false;
        for (String value : checkEntry.values) {
            if (output.equals(value)) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E1541DEAA43E2C3721C6EB1EE96998E9"), checkEntry.name + StringDecoder.bytesToText(StringDecoder.textToBytes("ACA3D7")) + output);
                flag = true;
            }
        }
        return flag;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkTelephony(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager == null) {
            return false;
        }
        // || stops at the first telephony match, so at most one telephony finding is queued per
        // run.
        return checkLine1Number(telephonyManager) || checkSubscriberId(telephonyManager) || checkSimSerial(telephonyManager) || checkVoiceMailNumber(telephonyManager);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkSimSerial(TelephonyManager telephonyManager) {
        if (containsText(telephonyManager.getSimSerialNumber(), StringDecoder.decodeText("B4A0C7B056FABA4F1B25F1BF1775ADFA7E7E7765"))) {
            addString(StringDecoder.bytesToText(StringDecoder.textToBytes("EFF192E20998E3117A71B2E74721")), telephonyManager.getSimSerialNumber());
            return true;
        }
        return false;
    }

    /**
     * Used for entries without expected values: any non-empty first token counts, and the finding
     * records only the entry name.
     */
    public final boolean flagNonEmptyOutput(CheckEntry entry, String output) {
        if (!output.isEmpty()) {
            addString(StringDecoder.decodeText("EFF192E2099BF8135971B2FA5F1AF0A22D210C26F0D313FC5393DFE872712E94E3EB"), entry.name);
            return true;
        }
        return false;
    }

    public final TelephonyManager getTelephonyManager(Context context) {
        // Telephony is queried only on API 23 through 28 and only when a decoded permission is
        // granted; any other version, or a missing grant, returns null and checkTelephony reports
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (context.checkSelfPermission(StringDecoder.decodeText("EDF793F30DA2EE525971B2E34F3EEBA221276B07FAFC3BDA4CB5D5CB42421CB4CDCDB2")) == PackageManager.PERMISSION_GRANTED) {
                return (TelephonyManager) context.getSystemService(StringDecoder.bytesToText(StringDecoder.textToBytes("FCF198EF07")));
            }
        }
        return null;
    }

    public final String execShellLine(String shellLine) {
        // Only the first output token is read; the process is then destroyed, closing its streams.
        InputStream is = null;
        Process process = null;
        try {
            // Runtime.exec with one string splits it on whitespace into command and arguments
            // without a shell; an IOException from starting it returns null.
            process = Runtime.getRuntime().exec(shellLine);
            is = process.getInputStream();
            if (is == null) {
                return null;
            }
            return readFirstToken(is);
        } catch (IOException e) {
            return null;
        } finally {
            // destroy runs in finally whether reading succeeded or threw, so no started process is
            // left running.
            if (process != null) {
                process.destroy();
            }
        }
    }

    public final boolean checkBrand() {
        for (String brand : Constants.BRANDS) {
            if (Build.BRAND.contains(brand)) {
                addString(StringDecoder.decodeText("EFF192E2098EE7094575B4E1540FEAAA202D"), brand);
                return true;
            }
        }
        return false;
    }

}
