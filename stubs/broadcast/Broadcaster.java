package broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for a local broadcast manager: it delivers each intent to the app's own receivers
 * through the host, the intent limited to the app's package.
 */
public final class Broadcaster {

    public final Context context;

    public Broadcaster(Context context) {
        this.context = context;
    }

    public static Broadcaster getInstance(Context context) {
        return new Broadcaster(context.getApplicationContext());
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
