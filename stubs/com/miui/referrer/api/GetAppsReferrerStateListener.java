// Stand-in for Xiaomi GetApps' install-referrer library (com.miui.referrer, not served here): its connection listener.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
