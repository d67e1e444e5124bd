package app.security;

import android.content.Context;

/**
 * A check that can be run with an Android Context and reports whether the device counts as rooted.
 */
public interface Probe {
    boolean isRooted();

    void run(Context context);
}
