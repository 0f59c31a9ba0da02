// Stand-in for Xiaomi GetApps' install-referrer library (com.miui.referrer, not served here): the referrer details AppsFlyer reads.
package com.miui.referrer.api;

public class GetAppsReferrerDetails {
    public String getInstallReferrer() { return null; }

    public String getInstallVersion() { return null; }

    public long getInstallBeginTimestampSeconds() { return 0L; }

    public long getInstallBeginTimestampServerSeconds() { return 0L; }

    public long getReferrerClickTimestampSeconds() { return 0L; }

    public long getReferrerClickTimestampServerSeconds() { return 0L; }
}
