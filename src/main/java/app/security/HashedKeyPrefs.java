/*
 * Keeps string entries in a SharedPreferences file that PreferenceFileStore chooses, but writes
 * each entry under the Base64 of a MessageDigest hash of its key instead of the key itself. Reads
 * look up the hashed key first and fall back to the plain key, so entries stored under plain keys
 * can still be read. Construction chooses the file, deletes a fixed legacy file from the store's
 * subdirectory, and removes one hashed entry.
 */
package app.security;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import kotlin.text.Charsets;

/**
 * Like PreferenceFileStore, but hashes the shared preferences keys
 * before storing / reading entries with them.
 */
public class HashedKeyPrefs extends PreferenceFileStore {

    /**
     * Passed to the parent as prefsFileNamePrefix. It is the name used when file selection throws,
     * and it is the name of the old marker file that gets renamed if one exists.
     */
    public static final String PREFS_NAME = StringDecoder.decodeText("CDD1B5E90B9CD3305A5E85DC622CDAF33E0E0732C9ED3BC629B5DBB070363FB6F5EA8FD42784E24D4A66F8B3");
    public static final String LEGACY_FILE_NAME = StringDecoder.bytesToText(StringDecoder.textToBytes("D8F89BF207A8D52F79"));
    /**
     * Each prefix is paired with every MARKER_NAMES entry when the parent searches for and builds
     * candidate names. The 36 prefixes here and the 30 markers give 1080 candidate names.
     */
    public static final String[] NAME_PREFIXES = {
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFF69AB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF69AB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFD69AB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD69AB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFF6BAB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF6BAB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFD6BAB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD6BAB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD6BAB0")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFF69AB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF69AB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFD69AB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD69AB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFF6BAB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF6BAB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFD6BAB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD6BAB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD6BAB3")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFF69AB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF69AB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFD69AB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD69AB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFF6BAB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF6BAB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFD6BAB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD6BAB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD6BAB2")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFF69AB5")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF69AB5")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFD69AB5")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD69AB5")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFF6BAB5")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF6BAB5")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("EFD6BAB5")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD6BAB5")),
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFD6BAB5"))};

    public HashedKeyPrefs(Context context) {
        super(context, PREFS_NAME, NAME_PREFIXES);
        // The super call has already opened prefs, so remove below acts on the chosen file. The
        // entry is removed by its hashed key, so a copy stored under the plain key is not touched.
        removeLegacyFile(context);
        remove(hashKey(StringDecoder.decodeText("C4F884E907AFD5114073B2EF5228FC")));
    }

    /**
     * Encodes the key as UTF-8, hashes it, and Base64-encodes the digest with NO_WRAP. Any
     * exception, including a null key or an unavailable algorithm, is swallowed, and the argument
     * is returned unchanged.
     */
    public static String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance(StringDecoder.decodeText("DFD1B6AC50FEBC"));
            key = Base64.encodeToString(digest.digest(key.getBytes(Charsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception ignored) {
        }
        return key;
    }

    @Override
    public void putString(String key, String value) {
        super.putString(hashKey(key), value);
    }

    @Override
    public boolean contains(String key) {
        // Uses getString, so it finds an entry stored under either the hashed or the plain key. It
        // relies on the parent returning null for a key that is absent.
        return getString(key) != null;
    }

    @Override
    public String getString(String key) {
        String hashed = hashKey(key);
        // The raw prefs map is checked directly because the hashed lookup alone cannot tell an
        // absent key from one with no value.
        if (prefs.contains(hashed)) {
            return super.getString(hashed);
        }
        // Falls back to the plain key for entries that were never written through putString here.
        return super.getString(key);
    }


    /**
     * The path is built as the parent of the files directory, then SUBDIR_PATH, then the name,
     * then FILE_EXTENSION. From API 26, Files.delete is used, which throws when deletion fails.
     * Older releases use File.delete, which returns false instead. In both branches, failures stay
     * inside this method.
     */
    public final void removeLegacyFile(Context context) {
        try {
            File file = new File(context.getFilesDir().getParent() + SUBDIR_PATH + StringDecoder.decodeText("D8F89BF207A8D52F79") + FILE_EXTENSION);
            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.delete(file.toPath());
                } else {
                    if (file.delete() == false) {
                        new SecurityCheckException(-7774, StringDecoder.decodeText("CFF682ED06A5AD080970A5E24339FDEB21252175CFCF1AE3798FFFEB64786F86E5F592"));
                    }
                }
            }
        } catch (Exception e) {
            new SecurityCheckException(-7774, StringDecoder.decodeText("C9E194E412BFE3134734A4FB5424F6AC6E2629319FCD0DE07A98E8E0697E2A93ACEB92EC0DBDEB1007"), e);
        }
    }

}
