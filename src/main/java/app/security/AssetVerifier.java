/*
 * Copies a bundled asset into the app's files directory while hashing it, and exposes the copy's
 * path only when the Base64 digest matches the expected value. The constructor runs
 * copyVerifiedAsset once and stores the outcome in verifiedPath. copyVerifiedAsset removes any
 * earlier copy, then streams the asset through copyAndVerify, which writes each chunk and feeds
 * the same bytes to a MessageDigest. A mismatch or any exception yields null.
 */
package app.security;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetVerifier {
    public static final String ASSET_NAME = StringDecoder.decodeText("F8F89BF207A8");
    public static final String TAG_NAME = StringDecoder.bytesToText(StringDecoder.textToBytes("F8FA95"));
    public static final String DIGEST_NAME = StringDecoder.bytesToText(StringDecoder.textToBytes("E5F887C82FF8DF496E5095E66B3AFA8321710B6CC6FC29F46887D0F0355A159AFFE8C0E310AAEF0C7C7AB7B3"));
    public final String verifiedPath;

    /**
     * Exceptions from the copy, including those thrown before its own try block such as from
     * getFilesDir, are swallowed here, so a failed copy leaves verifiedPath null rather than
     * failing construction.
     */
    public AssetVerifier(Context context, String fileName, String expectedHash) {
        String path = null;
        try {
            path = copyVerifiedAsset(context, fileName, expectedHash);
        } catch (Exception e) {
        }
        verifiedPath = path;
    }

    public String getVerifiedPath() {
        return verifiedPath;
    }

    // Copies the bundled asset into the files directory; returns its path only when the Base64 digest matches.
    public final String copyVerifiedAsset(Context context, String fileName, String expectedHash) {
        File file = new File(context.getFilesDir(), fileName);
        // If an earlier copy cannot be deleted, the method gives up without copying, so it never
        // reports a path for stale contents.
        if (file.exists() && !file.delete()) {
            return null;
        }
        // The asset is always read from ASSET_NAME; fileName only names the destination file.
        try (InputStream open = context.getAssets().open(ASSET_NAME);
             FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // The digest is computed over exactly the bytes written. It is encoded with NO_WRAP, so
            // expectedHash must be a single line with no trailing newline.
            if (expectedHash.equals(Base64.encodeToString(copyAndVerify(open, fileOutputStream), Base64.NO_WRAP))) {
                fileOutputStream.flush();
                return file.getAbsolutePath();
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }

    public final byte[] copyAndVerify(InputStream inputStream, OutputStream outputStream) throws IOException, NoSuchAlgorithmException {
        // The algorithm name is decoded on each call. A NoSuchAlgorithmException propagates to
        // copyVerifiedAsset, which turns it into null.
        MessageDigest instance = MessageDigest.getInstance(StringDecoder.decodeText("DFD1B6AC50FEBC"));
        byte[] buffer = new byte[8192];
        while (true) {
            int read = inputStream.read(buffer);
            // A read of -1 at end of stream ends the loop, and so does a zero-length read,
            // returning the digest of everything written so far.
            if (read <= 0) {
                return instance.digest();
            }
            outputStream.write(buffer, 0, read);
            instance.update(buffer, 0, read);
        }
    }
}
