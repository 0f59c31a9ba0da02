package com.welvitra.come

import admin.PrefWriteCoroutine
import android.app.Application
import android.os.SystemClock
import android.util.Log
import app.bridge.Analytics
import app.deviceauth2.DeviceAuthManager
import app.deviceinfo.AttributionLogger
import app.offline.OfflineManager
import app.stores.AppStores
import app.user.DeviceIdProvider
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class BaseApplication : Application() {
    /** Work the app starts for its whole life (the launch steps with the device auth warmup, id writes). */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Stores come first: their lateinit fields throw if anything reads them before init.
        AppStores.init(this)
        OfflineManager.init(this)
        // Given appScope, so the launch steps outlive any screen.
        DeviceAuthManager.initialize(this, appScope)
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, AttributionLogger.instance, this)
        AppsFlyerLib.getInstance().start(this, AF_DEV_KEY, AttributionLogger.instance)
        // The ids the login bindings send: AppsFlyer's for this install, and the FCM token when
        // Firebase gives one (here it gives none: the stored one, if any, stays).
        val afId = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        DeviceIdProvider.cachedAfId = afId
        // The store write runs on appScope's Default dispatcher, off the main thread.
        appScope.launch { PrefWriteCoroutine(afId, null, 2)() }
        // runCatching covers only getInstance and registering the listener; a failed token task
        // simply never calls the listener.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                DeviceIdProvider.cachedFcmToken = token
                appScope.launch { PrefWriteCoroutine(token, null, 3)() }
            }
        }.onFailure { Log.w("BaseApplication", "no FCM token: $it") }
        // Time from this class loading to here, e.g. 1200 when onCreate ends 1.2 s after the
        // process started.
        Analytics.track("app_start", JSONObject().put("process_age_ms", SystemClock.elapsedRealtime() - processStartedAt))
    }

    companion object {
        /** The AppsFlyer dev key of the build; empty here, so AppsFlyer reports its own failure. */
        const val AF_DEV_KEY = ""

        /** When the process started (elapsedRealtime): this class loads as the process starts. */
        @JvmField
        val processStartedAt: Long = SystemClock.elapsedRealtime()
    }
}
