package app.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import app.device.DeviceInfo;

/**
 * The session's app description and ids, built once for the process.
 */
public class DefaultSdkConfig implements SdkConfig, KeySource {

    /**
     * The instance keeps its Context for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile DefaultSdkConfig instance;

    public final ComponentHolder holder;
    public final Context context;
    public final EventRegistry sessionState = new EventRegistry();
    public final ReportTarget target;
    public final DeviceData deviceData;

    @SuppressWarnings("deprecation")
    public DefaultSdkConfig(ComponentHolder holder, Context context, ConfigSource.PathLists paths) {
        this.holder = holder;
        this.context = context;
        // Null when the app was sideloaded.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // The one installer name fills both installer slots of ReportTarget.
        this.target = new ReportTarget(context.getPackageName(), paths, installer, installer);
        // Built last and given this as its KeySource; DeviceData only stores it, so no id is read
        // before construction ends.
        this.deviceData = new DeviceData(context, this);
    }

    /**
     * Double-checked locking on the volatile field builds exactly one instance; the arguments of
     * every later call are ignored.
     */
    public static DefaultSdkConfig getInstance(ComponentHolder holder, DeviceInfo deviceInfo, Context context, ConfigSource.PathLists paths) {
        if (instance == null) {
            synchronized (DefaultSdkConfig.class) {
                if (instance == null) {
                    instance = new DefaultSdkConfig(holder, context, paths);
                }
            }
        }
        return instance;
    }

    public DeviceData getDeviceData() {
        return deviceData;
    }

    @Override
    public ReportTarget getDeviceInfo() {
        return target;
    }

    @Override
    public EventRegistry getSessionState() {
        return sessionState;
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getAlias() {
        // Read from settings on every call, not cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getName() {
        // Goes through the holder on every call, so it reflects the current install id.
        return holder.getInstallId().installId;
    }

    @Override
    public String getLabel() {
        return holder.getStoredValues().getStoredValue();
    }
}
