/*
 * Collects findings as JsonCallback entries in a shared pending queue and hands them to a
 * ReportRunner, times individual checks and records their outcomes as counter events. Subclasses
 * add entries with addString, addJson or addCertificate, then call flush or dispatch, which picks
 * between an async send of a copy and a direct group send. Each send path empties the queue once
 * the entries are handed over. runTimed stamps a check's elapsed milliseconds on its SyncState,
 * and recordResult turns that state into a PRIMARY or SECONDARY event.
 */
package app.security;

import android.os.Looper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AbstractReporter implements Probe {

    public static final String logTag = StringDecoder.decodeText("C5F794E806AEE408657BA7");
    /**
     * Entries queued since the last send; every add method appends here and every send path
     * empties it, so it is shared state between subclasses' checks and the runner.
     */
    public final List<JsonCallback> pending = new ArrayList<>();
    public final ReportRunner runner;
    public final EventRegistry recorder;
    /**
     * Snapshot of the queue as it stood at the last flush that actually dispatched; null until the
     * first flush.
     */
    public List<JsonCallback> lastBatch = null;

    public AbstractReporter(ReportRunner reportRunner) {
        runner = reportRunner;
        recorder = reportRunner.getCounters();
    }

    public SyncState runTimed(TimedTask supplier) {
        // Milliseconds from the monotonic nanoTime clock, so wall-clock changes during the check
        // cannot skew it; e.g. start 5000 ms and end 5012 ms gives a duration of 12 via
        // setLastSync.
        long st = System.nanoTime() / 1000000L;
        SyncState state = supplier.run();
        state.setLastSync(System.nanoTime() / 1000000L - st);
        return state;
    }

    /**
     * The whole list is handed over before clear(), so the runner has to use it at once.
     */
    public final void sendPending(String groupId) {
        runner.sendGroup(groupId, pending);
        pending.clear();
    }

    /**
     * Skips a send when the queue matches the last batch sent; lastBatch is a copy of that batch.
     */
    public void flush(String groupId, int what) {
        // On the first flush there is nothing to compare against, so the snapshot is taken and the
        // batch is always dispatched.
        if (lastBatch == null) {
            lastBatch = new ArrayList<>(pending);
            dispatch(groupId, what);
            return;
        }
        // Equal size plus containsAll treats the queue as a repeat regardless of order, e.g. [A,
        // B] against a last batch of [B, A]; a repeat is dropped by clearing the queue without
        // sending.
        if (lastBatch.size() == pending.size() && lastBatch.containsAll(pending)) {
            pending.clear();
        } else {
            lastBatch = new ArrayList<>(pending);
            dispatch(groupId, what);
        }
    }

    public void addCertificate(String groupId, X509Certificate certificate) {
        // Leftover debug block; its results are unused.
        if (StringDecoder.decodeText("FEFC9BE403B8EF").equals(StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC95F405")))) {
            StringDecoder.bytesToText(StringDecoder.textToBytes("C5F794E806AEE408657BA7"));
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF192E20985EB114C2EE0"));
            StringDecoder.bytesToText(StringDecoder.textToBytes("A0B99EEF04A4B05C"));
            certificate.toString();
        }
        pending.add(new CertificateInfo(groupId, certificate));
    }

    public void addJson(String groupId, JSONObject json) {
        if (StringDecoder.decodeText("FEFC9BE403B8EF").equals(StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC95F405")))) {
            StringDecoder.bytesToText(StringDecoder.textToBytes("C5F794E806AEE408657BA7"));
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF192E20985EB114C2EE0"));
            StringDecoder.bytesToText(StringDecoder.textToBytes("A0B99EEF04A4B05C"));
            json.toString();
        }
        pending.add(new JsonObjectEntry(groupId, json));
    }

    public final void recordEvent(String str, Counter.Event kind, Long l) {
        recorder.record(str, kind, l);
    }

    public void recordResult(String str, SyncState asyncState) {
        // A state that needs no recovery counts as PRIMARY, otherwise SECONDARY, with the measured
        // duration as the event value.
        recordEvent(str, !asyncState.needsRecovery() ? Counter.Event.PRIMARY : Counter.Event.SECONDARY, asyncState.getLastSync());
    }

    public void sendBatch(String str) {
        if (!pending.isEmpty()) {
            // The queue is copied before runAsync so the clear below cannot empty the list the
            // async work still reads; an empty queue sends nothing.
            ArrayList<JsonCallback> events = new ArrayList<>(pending.size());
            events.addAll(pending);
            runner.runAsync(str, events);
            pending.clear();
        }
    }

    public void onBatchSent(String str, String str2) {
    }

    public void dispatch(String str, int i) {
        // Only what == 0 on the main thread takes the async path; any other code, or a call from a
        // background thread, goes through sendGroup.
        if (i == 0 && isMainThread()) {
            sendBatch(str);
        } else {
            sendPending(str);
        }
    }

    public void addString(String groupId, String value) {
        if (StringDecoder.decodeText("FEFC9BE403B8EF").equals(StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC95F405")))) {
            StringDecoder.bytesToText(StringDecoder.textToBytes("C5F794E806AEE408657BA7"));
            StringDecoder.bytesToText(StringDecoder.textToBytes("CFF192E20985EB114C2EE0"));
            StringDecoder.bytesToText(StringDecoder.textToBytes("A0B99EEF04A4B05C"));
        }
        this.pending.add(new JsonEntry(groupId, value));
    }

    public final boolean isMainThread() {
        // A thread without a Looper gets null from myLooper and so never counts as the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Unit of work for runTimed; it must return a non-null SyncState because runTimed writes the
     * duration into it.
     */
    public interface TimedTask {
        SyncState run();
    }
}
