package app.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceInfo;

/**
 * The parts that MonitorService joins, over the host's app: a report runner, a broadcast sink and
 * flags over the install id. It hears the app's broadcasts and reads the stored flags.
 */
public final class Session {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> broadcasts = new ArrayList<>();
    public final DefaultInfoProvider config;
    public final ComponentHolder holder;
    public final FlagWriter flags;
    public final DefaultSdkConfig sdk;
    public final ReportRunner runner;
    public final BroadcastReporter sink;

    public Session(DefaultInfoProvider config) {
        this.config = config;
        holder = new ComponentHolder(app);
        flags = new FlagConstants(holder.getCache()).getStorage();
        sdk = new DefaultSdkConfig(holder, app, config.getPaths());
        runner = new ReportRunner(sdk, sdk.getDeviceData(), holder.getCache().getDeviceKey(), config);
        sink = new BroadcastReporter(app, config.getLimits());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra(BroadcastReporter.EXTRA_KEY));
            }
        }, new IntentFilter(BroadcastReporter.ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /** A release build that allows the given certificate hashes. */
    public static DefaultInfoProvider release(String... hashes) {
        return new DefaultInfoProvider(new DeviceInfo(true, hashes, new String[0], RuntimeEnvironment.getApplication().getPackageName()));
    }

    public List<String> broadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    /** The flag as stored, read through a new install id. */
    public boolean flag(FlagConstants.Flag flag) {
        return (new InstallId(app).getBytes()[flag.byteIndex] >> flag.bitIndex & 1) == 1;
    }

    /** The first counter event recorded under the key: PRIMARY (passed) or SECONDARY. */
    public String counters(String key) throws Exception {
        return sdk.getSessionState().counters.get(key).toJson().keys().next();
    }

    /** The findings, by key, of the batch that the task sends; empty when it sends none. */
    public static JSONObject findings(Runnable task) throws JSONException {
        for (String line : sent(task).split("\n")) {
            if (line.startsWith("{") && line.contains(ReportPayload2.detailsKey)) {
                return new JSONObject(line).getJSONObject(ReportPayload2.detailsKey).getJSONObject(ReportPayload2.itemsKey);
            }
        }
        return new JSONObject();
    }

    /** What the library sends through its native sender while the task runs. */
    public static String sent(Runnable task) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            task.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }
}
