/*
 * Wraps one SharedPreferences file whose name is chosen once, in the constructor. The candidates
 * are formed by joining each given name prefix with each MARKER_NAMES entry. An empty marker file
 * with the chosen name plus FILE_EXTENSION sits in SUBDIR_PATH under the app data directory and
 * records the choice, so later constructions find it and reuse the same name. The get, put,
 * contains and remove methods then act directly on that file, and writes go through apply.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * A wrapper/decorator for SharedPreferences.
 * <p>
 * Selects among several similarly-named files in its constructor.
 */
public class PreferenceFileStore {

    /**
     * Appended to every marker file path. The SharedPreferences name itself is the same string
     * without it.
     */
    public static final String FILE_EXTENSION = StringDecoder.decodeText("A2E19AED");

    /**
     * Has a separator on both sides so it can be placed between the parent directory and a file
     * name.
     */
    public static final String SUBDIR_PATH = File.separatorChar + StringDecoder.bytesToText(StringDecoder.textToBytes("FFF196F307AFD50C5B71A6FD")) + File.separatorChar;

    /**
     * findExistingName loops over markers in the outer loop and prefixes in the inner loop. If
     * several marker files exist, the first one found in that order wins.
     */
    public static final String[] MARKER_NAMES = {
            StringDecoder.bytesToText(StringDecoder.textToBytes("B8C3BEC33BB2C3137142A6BF7E35DC8A0000113DEC893AEF71C5D6D07D743DB4FD")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("E9E1B8E75BB2C705417E98EC5206E8B37C261F0189EE1EF754")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFAE86C22EACCC054057ACBE493CF5F2761C0424E6")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("DBAC96C72F89D8137C248DCD5006F4F8260E293DFDF826F66696F3F6654477A4C0DC84F80E8DFC3B")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("C3F591B90DACC7351A55B8C2521AEDFD1A7F7437F8FB08C84AC5DBD262542AD0EBECA1B90DA6CE10")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("E9F59DB517FECE0C6860A3BF7E1BF3802F39723987F63AE050C9D6CA777502A6D4E89CEA26FEE519")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("C8DFC3C213B8BD064D6EF0FC402CFB9A021F362C8BDB30EA68ABC0D44C5B088BC5C0B3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("C6E993EF03A6F32F7352F1BB1E3AFC8902190327E78C35F57296D2C83F6D0B8EDBE3C4F32DAAB24E")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("C4A8B1EE12B1CD3E44518BC9627CD4A3223D1703FCF006BC7AA4F7C0624F0E9AD9D887CD08")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("D9CCBDB855F3E3136F7DF4E77F21DF9A2C1C1707D2FC11F0699BADB4702404B2B4FBA0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CBAA94FB51A9CF1A6C7F87BE6015DAAD081C0060FDFF0CDD4EB1D3B26C6C3982DEDF")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("BAE88DB825B9C248187888ED541BF9811711220FD7F42EED7EBBA8F4405E7DAFC4FF")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("E9CCA4D718A0DE256127AEDE4E04F49D1A2D103FF7CF1BD76BB4A8C737717DB9B5C995EF328D")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EEF2A7F2179EEE0B6C64A3BC1F38A9AC021B076DCDCA39C02B8FD0C440591BBADEAFB1F934AFBD06")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("E2F5B5B65792B9441C57A6C16204AABC2D1C0F05E6D233C32BB1DDB665592DACC0F698")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("C2DD93B324BAFC161B2283C06118DBF37E1F76118DEE15E054AFECB56A582C8AF6D694D7019CEE137C7389EA4B29FD9C37")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("C2F59FD33286E10A7961ABC65535EDA6772A072F8FFE10C95184CCD2302F08AAB4A0BEC50E8A")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("E1DEC3E620A6E7341C21BAF44724FB9C77270717FC843EE24DCFD7F156493587BFADB4EA049DF92E")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("DBA891D10081FA181D66B5EF7115DDAD1D060C63C7F42FB06CA5F1CC4B6E0B8CDDEA9CD8")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("FBCE96C52D8ADE4B1F46A3D66F7DF0A20C051F02E68D31C62D97AAE043733FD2D4F6B6ED2581FB0E")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("BFF3B1D90FACDA4E417DB4D67527CCB2071A2607CDE80CC42B9ED1BD554E0CB6E7ABC1")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("C9FDA5F90482E32D737887E95E0ADEB33A1D2A26C8893CF2688EA3CA656A0D96DBF39FD829BDC008")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("D6CCC6C85A87BB385E43ADF7723DEE8237210C6CDEEC1DC15589F2CB705628D8F9F19BB034AFFD13")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("E8DD87D80483C3061942A6C04020D9810030040DDCCD1AC06DB1DCCA63710A86DEF4C2D6528CDC1B")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("F9F0B3EE5A9CE1055B5FB1DA1F0BADFE0A30206DECDE46F169BCC3EF716507D7F8F785B1")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("DBD5A5F006B8FA054F76F4C66C0AABA50C39002DEECF4DC92C99F1")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EDAE8FB308FEE31A606EA2FF4400ACA60B390D6CC8C51DD16AAADCE34A2D2899EAC8B8")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CAF7B1F325A4DA1D1B5FF6C04A1DC8B31421221E8BF10ADF4899D6EF717F3B95B5F390F80AA4BC19")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("E4EF8FB80DA2BF365079A9C57675D38D1D012027F6CF06BD4490E3B065443AD7FCFC9CCD0993C924")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("C1D180C200A8BD49484688EA752ADDFB370B2C11"))
    };
    public final SharedPreferences prefs;


    public PreferenceFileStore(Context context, String prefsFileNamePrefix, String[] namePrefixes) {
        // Must run before getSharedPreferences, because the resolved name decides which file is
        // opened.
        String name = resolvePrefsFileName(context, prefsFileNamePrefix, namePrefixes);
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reuses an existing marker if there is one. Otherwise it picks a random candidate, makes sure
     * the subdirectory exists, and then either moves the marker named after prefsFileNamePrefix or
     * creates a new marker. If any exception occurs, it returns prefsFileNamePrefix itself, and no
     * marker records that choice.
     */
    public final String resolvePrefsFileName(
            Context context, String prefsFileNamePrefix, String[] namePrefixes
    ) {
        try {
            String existing = findExistingName(context, namePrefixes);
            // A match is the name of a file whose marker already exists, so it is returned without
            // creating or renaming anything.
            if (!existing.isEmpty()) {
                return existing;
            }
            final List<String> fileNames = new LinkedList<>();
            collectCandidateNames(namePrefixes, fileNames);
            // The return value of mkdir is ignored, because it is false when the directory already
            // exists. If the directory is really missing, createMarkerFile or renameMarkerFile
            // fails later and the name falls back to prefsFileNamePrefix.
            new File(context.getFilesDir().getParent() + SUBDIR_PATH).mkdir();
            Random rand = new Random();
            // nextInt(size) returns an index from 0 to size minus 1. For example, 1080 candidates
            // give an index from 0 to 1079. An empty prefix array makes size 0, nextInt throws,
            // and the catch returns prefsFileNamePrefix.
            String selected = fileNames.get(rand.nextInt(fileNames.size()));
            // An existing marker under the plain prefix is moved to the new name, not copied, so
            // no marker is left behind under the old name.
            if (markerExists(context, prefsFileNamePrefix)) {
                renameMarkerFile(context, prefsFileNamePrefix, selected);
            } else {
                createMarkerFile(context, selected);
            }
            return selected;
        } catch (Exception ignored) {
            return prefsFileNamePrefix;
        }
    }

    /**
     * Returns prefix plus marker without the extension, which is the SharedPreferences name that
     * matches that marker file.
     */
    public final String findExistingName(Context context, String[] namePrefixes) throws SecurityException {
        for (String marker : MARKER_NAMES) {
            for (String prefix : namePrefixes) {
                File file = new File(context.getFilesDir()
                        .getParent() + SUBDIR_PATH + prefix + marker + StringDecoder.decodeText("A2E19AED"));
                if (file.exists()) {
                    return prefix + marker;
                }
            }
        }
        return StringDecoder.decodeText("");
    }

    /**
     * createNewFile returns false when the file already exists and throws when the directory is
     * missing. Both cases end in an IOException here, which resolvePrefsFileName turns into its
     * fallback name.
     */
    public final void createMarkerFile(Context context, String prefix) throws IOException {
        boolean created = new File(context.getFilesDir().getParent()
                + SUBDIR_PATH + prefix + StringDecoder.decodeText("A2E19AED")).createNewFile();
        if (!created) {
            throw new IOException(StringDecoder.bytesToText(StringDecoder.textToBytes("DFF196F307AFAA2C5B71A6EB5428F6A82B3A6538DEDA16E63C9BF3E9623D2789E2EDD7E20DBEE6184733B4AE4428B8A83C2C2421DAD95FE765DDFCEC6B783C99FFED92EC")));
        }
    }

    /**
     * File.renameTo reports failure only through its boolean result, so a false result is turned
     * into an IOException for the caller's catch.
     */
    public final void renameMarkerFile(Context context, String oldPrefix, String newPrefix)
            throws IOException, SecurityException {
        boolean renamed = new File(context.getFilesDir().getParent() + SUBDIR_PATH
                + oldPrefix + StringDecoder.decodeText("A2E19AED")).
                renameTo(new File(context.getFilesDir().getParent() + SUBDIR_PATH + newPrefix
                        + StringDecoder.bytesToText(StringDecoder.textToBytes("A2E19AED"))));
        if (!renamed) {
            throw new IOException(StringDecoder.bytesToText(StringDecoder.textToBytes("C3FB91F411A8EB08407BAEAE4B24FFB92F3D2C3AD19D1CEA6991FEEB20696F92E9F796EC07EBE50E4073A9E04721B89F2F253630DC9D0CED7D8FFFE1276D3D85EAFC85E40CA8EF0F")));
        }
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so reads
        // in the same process see the value immediately.
        editor.apply();
    }

    /**
     * Appends without clearing out, in the same marker-then-prefix order as findExistingName. The
     * caller should pass an empty list so the random index chooses only among candidates.
     */
    public final void collectCandidateNames(String[] namePrefixes, List<String> out)
            throws SecurityException {
        for (String m : MARKER_NAMES) {
            for (String p : namePrefixes) {
                out.add(p + m);
            }
        }
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Checks for the marker named after the plain prefix. resolvePrefsFileName uses this to decide
     * between renaming an existing marker and creating a new one.
     */
    public final boolean markerExists(Context context, String prefsFileNamePrefix)
            throws SecurityException {
        return new File(context.getFilesDir()
                .getParent() + SUBDIR_PATH + prefsFileNamePrefix + StringDecoder.decodeText("A2E19AED")).exists();
    }

    public String getString(String key) {
        // The default is null, so an absent key and a missing value look the same.
        // HashedKeyPrefs.contains depends on this.
        return prefs.getString(key, null);
    }


}
