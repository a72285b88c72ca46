/*
 * Collects what ManifestParser extracts from a manifest: package and version strings, application
 * info, every activity entry, and service and receiver entries. The receiver and service lists
 * stay null until their first add, while the activity list exists from construction; getters
 * return the lists themselves rather than copies.
 */
package org.synebex;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ManifestInfo {
    /**
     * All activity entries in the order they were added, the launcher entry included.
     */
    private List<ResolveInfo> allInfos;
    private List<ResolveInfo> services;
    private List<ResolveInfo> receivers;
    private String versionName;
    /**
     * First activity entry whose filter has both the MAIN action and the LAUNCHER category; later
     * matches are ignored.
     */
    private ResolveInfo launcherInfo;
    private String packageName;
    private String versionCode;
    private ApplicationInfo applicationInfo;

    public ManifestInfo() {
        allInfos = new ArrayList<ResolveInfo>();
        packageName = null;
        versionName = null;
        versionCode = null;
        applicationInfo = null;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    /**
     * The filter must already be complete here, since each entry is checked only once;
     * ManifestParser adds an activity only after reading all its nested tags.
     */
    public void addInfo(ResolveInfo info) {
        allInfos.add(info);

        if (launcherInfo == null) {
            IntentFilter filter = info.filter;

            if (filter != null
                    && filter.hasAction(Intent.ACTION_MAIN)
                    && filter.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                launcherInfo = info;
            }
        }
    }

    public void addReceiver(ResolveInfo info) {
        if (receivers == null) {
            receivers = new ArrayList<ResolveInfo>();
        }
        receivers.add(info);
    }

    public void addService(ResolveInfo info) {
        if (services == null) {
            services = new ArrayList<ResolveInfo>();
        }
        services.add(info);
    }

    public String getPackageName() {
        return packageName;
    }

    public List<ResolveInfo> getServices() {
        return services;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public List<ResolveInfo> getAllInfos() {
        return allInfos;
    }

    public ResolveInfo getLauncherInfo() {
        return launcherInfo;
    }

    public List<ResolveInfo> getReceivers() {
        return receivers;
    }
}
