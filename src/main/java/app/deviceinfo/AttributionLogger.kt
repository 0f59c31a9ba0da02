/*
 * Receives AppsFlyer launch-request and conversion callbacks and logs each under the "AppsFlyer"
 * tag. Only a non-null conversion payload goes further: it is stored in
 * app.AttributionData.trackerData and then passed to onTrackerDataFetched, if that is set. The
 * single shared instance is also used by DeviceInfoCollector as a lock.
 */
package app.deviceinfo

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.attribution.AppsFlyerRequestListener

class AttributionLogger : AppsFlyerRequestListener, AppsFlyerConversionListener {


    companion object {
        val instance: AttributionLogger = AttributionLogger()
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String?, String?>?) {
        Log.d("AppsFlyer", "openAttr: $attributionData")
    }

    override fun onAttributionFailure(errorMsg: String?) {
        Log.d("AppsFlyer", "openAttrFail: $errorMsg")
    }


    override fun onConversionDataFail(errorMsg: String?) {
        Log.d("AppsFlyer", "get failed: $errorMsg")
    }

    override fun onConversionDataSuccess(c: MutableMap<String?, Any?>?) {
        c?.let {
            val status = c["af_status"]
            val mediaSource = c["media_source"]
            // The map is stored before the callback runs, so a listener that reads trackerData
            // sees the new payload; on a null payload both steps are skipped and only the final
            // log line runs.
            app.AttributionData.trackerData = c
            app.AttributionData.onTrackerDataFetched?.invoke(c)
            Log.d("AppsFlyer", "af status: $status, source: $mediaSource")
        }
        Log.d("AppsFlyer", "success: $c")
    }


    override fun onError(errorCode: Int, errorDesc: String) {
        Log.d("AppsFlyer", "Launch failed: $errorDesc")
    }

    override fun onSuccess() {
        Log.d("AppsFlyer", "Launch sent successfully")
    }
}
