package natives;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the library's native code. The on-device checks belong to a device and find
 * nothing here: an empty name list and false flags. The report sender prints each report's JSON
 * body to standard output and returns its bytes.
 */
public final class Natives {

    public static final Natives a = new Natives();

    /** Native hook check over the given source dirs. */
    public boolean b(String[] sourceDirs) {
        return false;
    }

    /** Report sender: body first, then the api key, the server url and the session name. */
    public byte[] c(String body, String apiKey, String serverUrl, String sessionName) {
        System.out.println(body);
        return body.getBytes(StandardCharsets.UTF_8);
    }

    /** Native root flag. */
    public boolean h() {
        return false;
    }

    /** Package names for the native hook check. */
    public String[] i() {
        return new String[0];
    }

    /** Native root status. */
    public boolean j() {
        return false;
    }

    /** Native hook flag. */
    public boolean k() {
        return false;
    }

    /** Native debug flag. */
    public boolean l() {
        return false;
    }
}
