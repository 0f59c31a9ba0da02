// Stand-in for AppsFlyer's optional License Verification Library (com.appsflyer:lvl, not served here): as on a device without it, the check is not available and AppsFlyer's own catch applies.
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception error);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        throw new UnsupportedOperationException("AppsFlyer LVL is not available");
    }
}
