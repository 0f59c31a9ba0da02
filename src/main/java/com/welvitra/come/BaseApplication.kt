package com.welvitra.come

import android.app.Application
import android.os.SystemClock
import app.bridge.Analytics
import app.deviceauth2.DeviceAuthManager
import app.deviceinfo.AttributionLogger
import app.offline.OfflineManager
import app.stores.AppStores
import com.appsflyer.AppsFlyerLib
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject

class BaseApplication : Application() {
    /** Work the app starts for its whole life (device auth warmup). */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        AppStores.init(this)
        OfflineManager.init(this)
        DeviceAuthManager.initialize(this, appScope)
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, AttributionLogger.instance, this)
        AppsFlyerLib.getInstance().start(this, AF_DEV_KEY, AttributionLogger.instance)
        Analytics.track("app_start", JSONObject().put("process_age_ms", SystemClock.elapsedRealtime() - p))
    }

    companion object {
        /** The AppsFlyer dev key of the build; empty here, so AppsFlyer reports its own failure. */
        const val AF_DEV_KEY = ""

        /** When the process started (elapsedRealtime): this class loads as the process starts. */
        @JvmField
        val p: Long = SystemClock.elapsedRealtime()
    }
}
