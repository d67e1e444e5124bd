package app.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
        // Flags are written through the install id's storage. flag() reads them back through a new
        // InstallId, so a check proves they were stored, not just held.
        flags = new FlagConstants(holder.getInstallId()).getStorage();
        sdk = new DefaultSdkConfig(holder, app, config.getPaths());
        runner = new ReportRunner(sdk, sdk.getDeviceData(), holder.getInstallId().getDeviceKey(), config);
        sink = new BroadcastReporter(app, config.getLimits());
        // Each Session registers its own receiver, so it also hears broadcasts from parts built
        // elsewhere, as StartTest needs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra(BroadcastReporter.EXTRA_KEY));
            }
        }, new IntentFilter(BroadcastReporter.ACTION));
    }

    /** A release build that allows the given certificate hashes. */
    public static DefaultInfoProvider release(String... hashes) {
        return new DefaultInfoProvider(new DeviceInfo(true, hashes, new String[0], RuntimeEnvironment.getApplication().getPackageName()));
    }

    public List<String> broadcasts() {
        // Local broadcasts are delivered through the main looper; idling it first lands any
        // pending ones in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    /** The flag as stored, read through a new install id. */
    public boolean flag(FlagConstants.Flag flag) {
        // Reads bit bitIndex of byte byteIndex; for byteIndex 1 and bitIndex 3 this is (bytes[1]
        // >> 3) & 1.
        return (new InstallId(app).getBytes()[flag.byteIndex] >> flag.bitIndex & 1) == 1;
    }

    /** The first counter event recorded under the key: PRIMARY (passed) or SECONDARY. */
    public String counters(String key) throws Exception {
        return sdk.getSessionState().counters.get(key).toJson().keys().next();
    }

    /** The findings, by key, of the batch that the task sends; empty when it sends none. */
    public static JSONObject findings(Runnable task) throws Exception {
        // Only the first report with details counts.
        for (Sent report : sent(task)) {
            if (report.json.has(GroupReport.detailsKey)) {
                return report.json.getJSONObject(GroupReport.detailsKey).getJSONObject(GroupReport.itemsKey);
            }
        }
        return new JSONObject();
    }

    /** A report that the native sender printed, and the thread that sent it. */
    public static final class Sent {
        /**
         * Set when the object is built, which happens in println, so it is the thread that
         * printed.
         */
        public final Thread thread = Thread.currentThread();
        public final JSONObject json;

        Sent(JSONObject json) {
            this.json = json;
        }
    }

    /** Each report that the library sends through its native sender while the task and the threads it starts run. */
    public static List<Sent> sent(Runnable task) throws Exception {
        List<Sent> reports = new CopyOnWriteArrayList<>();
        PrintStream out = System.out;
        // Threads alive before the task are left alone; only new ones are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A printed line that parses as a JSON object is kept as a report and not printed. Any
        // other line goes on to the real output.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                try {
                    reports.add(new Sent(new JSONObject(line)));
                } catch (JSONException notAReport) {
                    super.println(line);
                }
            }
        });
        try {
            task.run();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only threads with the default Thread-N name are waited for, each for at most 5
                // seconds. Reports printed after that wait are missed.
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(5000);
                }
            }
        } finally {
            // Restored even when the task throws, so later tests print normally.
            System.setOut(out);
        }
        return reports;
    }
}
