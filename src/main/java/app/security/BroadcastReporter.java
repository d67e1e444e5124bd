/*
 * Implements ResultSink by returning the Limits given at construction and turning error reports
 * into in-process broadcasts through LocalBroadcastManager. Only error code 1 produces a
 * broadcast. The message travels as a string extra on an intent with a fixed action.
 */
package app.security;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastReporter implements ResultSink {
    public static final String ACTION = StringDecoder.decodeText("D8D8BBD22788D53567528F");
    public static final String EXTRA_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("C5D7B1CE3D8FCB2868"));
    public final LocalBroadcastManager broadcaster;
    public final ConfigSource.Limits limits;

    public BroadcastReporter(Context context, ConfigSource.Limits limits) {
        this.broadcaster = LocalBroadcastManager.getInstance(context);
        this.limits = limits;
    }

    @Override
    public ConfigSource.Limits getConfig() {
        return this.limits;
    }

    @Override
    public void reportError(int errorCode, String errorMessage) {
        // Code 0 does nothing and code 1 broadcasts the message. Any other code only evaluates two
        // StringDecoder calls whose results are not used, so nothing is sent.
        if (errorCode != 0) {
            if (errorCode != 1) {
                StringDecoder.decodeText("EAEB92E4308AD92C");
                StringDecoder.bytesToText(StringDecoder.textToBytes("D9F79CEF0DBCE45C5B71A1ED5224F7A56E3D3C25DA93"));
            } else {
                broadcast(errorMessage);
            }
        }
    }

    public final void broadcast(String message) {
        // A receiver must register for this same action string to get the message.
        // LocalBroadcastManager delivers it only inside this app's process.
        Intent intent = new Intent(StringDecoder.decodeText("D8D8BBD22788D53567528F"));
        intent.putExtra(StringDecoder.bytesToText(StringDecoder.textToBytes("C5D7B1CE3D8FCB2868")), message);
        this.broadcaster.sendBroadcast(intent);
    }
}
