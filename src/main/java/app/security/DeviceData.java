package app.security;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device facts that a report carries, each read when asked; a missing service gives null.
 */
public class DeviceData {
    public final Context context;
    public final KeySource ids;

    public DeviceData(Context context, KeySource ids) {
        this.context = context;
        this.ids = ids;
    }

    /**
     * Each call asks the KeySource again, so the value can differ between reports.
     */
    public String getUid() {
        return ids.getName();
    }

    public String getToken() {
        return ids.getLabel();
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getOs() {
        return Build.VERSION.RELEASE;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Pixels of the current display metrics, so width and height swap when the device rotates.
     */
    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public String getCarrier() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null only when the service is missing; otherwise the manager's answer is passed through.
        return manager == null ? null : manager.getNetworkOperatorName();
    }

    public String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // Null both when the service is missing and when no network is active.
        return network == null ? null : network.getTypeName();
    }

    public Integer getBatteryLevel() {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Null only when the service is missing; an unsupported property still gives the
        // platform's int value.
        return manager == null ? null : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public Long getMemory() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        // Total device RAM in bytes, not the free amount.
        return memory.totalMem;
    }
}
