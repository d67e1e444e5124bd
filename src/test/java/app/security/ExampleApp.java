package app.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.DeviceInfo;

/**
 * Plays an app that starts the library: it prints every report the library sends and every
 * broadcast it receives. Run with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Self-signed for this run; its hash is the only allowed one, so the signer check passes.
        android.content.pm.Signature signer = Host.certificate("Example");
        // Installed before the library starts, because the checks read the signers and the
        // installer at start.
        Host.install(app, "com.android.vending", signer);
        // Registered before start, so broadcasts sent during start are received.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getStringExtra(BroadcastReporter.EXTRA_KEY));
            }
        }, new IntentFilter(BroadcastReporter.ACTION));

        SecurityManager.getInstance(app, new DeviceInfo(true, new String[]{Host.hash(signer.toByteArray())}, new String[0], app.getPackageName()));
        // Local broadcasts are delivered on the main looper; idling it delivers any still queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
