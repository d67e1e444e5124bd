/*
 * Builds a report that adds a list of package names to the base report's JSON, and offers a static
 * helper that collects the packages owning the currently enabled accessibility services.
 * ReportRunner.run calls the helper only when tracking is enabled. It passes the resulting set, or
 * null, into the constructor and sends the report. toJson then adds the array only when that set
 * is non-null.
 */
package app.security;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessibilityReporter extends BaseReport {
    public static final String KEY_ACCESSIBILITY = StringDecoder.decodeText("EDFA94E411B8E31E4078A9FA5F0CE8BB3D");
    public final Set<String> newPackages;

    public AccessibilityReporter(SdkConfig dataSource, DeviceData deviceData, EventRegistry counters, Set<String> newPackages, String appName) {
        super(dataSource, deviceData, counters, appName);
        this.newPackages = newPackages;
    }

    /**
     * Never returns null. A missing manager, a null service list or an empty list all yield a new
     * empty HashSet. One app running several services still contributes a single entry, because
     * the set drops duplicate package names.
     */
    public static Set<String> getEnabledServicePackages(Context context) {
        List<AccessibilityServiceInfo> enabledServices;
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(StringDecoder.decodeText("EDFA94E411B8E31E4078A9FA5F"));
        if (accessibilityManager == null || (enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) == null || enabledServices.isEmpty()) {
            return new HashSet<>();
        }
        HashSet<String> hashSet = new HashSet<>(enabledServices.size());
        Iterator<AccessibilityServiceInfo> it = enabledServices.iterator();
        while (it.hasNext()) {
            hashSet.add(it.next().getResolveInfo().serviceInfo.applicationInfo.packageName);
        }
        return hashSet;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject baseReport = super.toJson();
        Set<String> set = this.newPackages;
        // A null set means the lookup was skipped, so the key is left out entirely. An empty set
        // still writes an empty array under the key.
        if (set != null) {
            JSONArray array = new JSONArray();
            for (String packageName : set) {
                array.put(packageName);
            }
            baseReport.put(KEY_ACCESSIBILITY, array);
        }
        return baseReport;
    }
}
