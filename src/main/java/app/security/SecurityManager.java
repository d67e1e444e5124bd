/*
 * Keeps one process-wide SecurityManager that is built lazily under double-checked locking.
 * Construction shares a ComponentHolder's install id between FlagConstants and MonitorService,
 * with configuration from DefaultInfoProvider and DefaultSdkConfig.
 */
package app.security;

import android.annotation.SuppressLint;
import android.content.Context;

import app.device.DeviceInfo;

public final class SecurityManager {
   public final MonitorService reporter;
   public final FlagConstants prefs;
   @SuppressLint("StaticFieldLeak")
   public static volatile SecurityManager instance;

   public SecurityManager(Context context, DeviceInfo deviceInfo) {
      // The prefs and the reporter share holder's install id, so they work from the same storage.
      ComponentHolder holder = new ComponentHolder(context);
      prefs = new FlagConstants(holder.getInstallId());
      ConfigSource configSource = DefaultInfoProvider.getInstance(deviceInfo);
      // configSource must exist first, because its paths feed the SDK config.
      DefaultSdkConfig sdkConfig = DefaultSdkConfig.getInstance(holder, deviceInfo, context, configSource.getPaths());
      reporter = new MonitorService(context, prefs.getStorage(), holder.getInstallId().getDeviceKey(), sdkConfig, configSource);
   }

   /**
    * The arguments matter only on the first call; later calls return the existing instance
    * whatever is passed.
    */
   public static SecurityManager getInstance(Context context, DeviceInfo deviceInfo) {
      if (instance == null) {
         synchronized (SecurityManager.class) {
            // The second check under the lock stops two threads that both saw null from each
            // building an instance.
            if (instance == null) {
               instance = new SecurityManager(context, deviceInfo);
            }
         }
      }
      return instance;
   }

}
