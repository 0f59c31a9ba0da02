/*
 * Synchronous bridge handlers that read session insets, trim the message queue, build an app and
 * device info map for the web side, and query an exit-intercept provider.
 */
package app.bridge

import android.os.Build
import android.provider.Settings
import webclient.ExitInterceptor

fun bridgeSuspendInsets(session: BridgeSession): Any? = session.insets

fun bridgeSuspendTrimQueue(session: BridgeSession) {
    // Drops only the newest queued message and leaves an empty queue unchanged.
    if (session.messageQueue.isNotEmpty()) {
        session.messageQueue.removeAt(session.messageQueue.lastIndex)
    }
}

fun bridgeSuspendAppInfo(session: BridgeSession): Map<String, Any> {
    val context = session.context
    val packageName = context.packageName
    val appInfo = context.applicationInfo
    val appName = if (appInfo.labelRes != 0) context.getString(appInfo.labelRes) else appInfo.nonLocalizedLabel.toString()
    val appVersion = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Exception) {
        ""
    }
    val buildNumber = try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Uses longVersionCode from API 28 (P) on and widens versionCode to Long before that. Any
        // lookup failure gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        }
    } catch (_: Exception) {
        0L
    }
    val model = Build.MODEL
    val brand = Build.BRAND
    val systemName = "Android"
    val systemVersion = Build.VERSION.RELEASE
    // Tries the global device_name setting, then the Bluetooth name, then "unknown". It also gives
    // "unknown" if reading throws.
    val deviceName = try {
        Settings.Global.getString(context.contentResolver, "device_name")
            ?: Settings.Secure.getString(context.contentResolver, "bluetooth_name")
            ?: "unknown"
    } catch (_: Exception) {
        "unknown"
    }
    val platform = "android"
    // Locale and timezone are fixed values and are not read from the device.
    val locale = "IN"
    val timezone = ""
    // True if any one of these build-string checks matches.
    val isEmulator = Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            "google_sdk" == Build.PRODUCT
    return mapOf(
        "appName" to appName,
        "appId" to packageName,
        "packageName" to packageName,
        "appVersion" to appVersion,
        "buildNumber" to buildNumber,
        "brand" to brand, 
        "model" to model,
        "systemName" to systemName,
        "systemVersion" to systemVersion,
        "deviceName" to deviceName,
        "platform" to platform,
        "locale" to locale, 
        "timezone" to timezone,
        "isEmulator" to isEmulator,
    )
}

fun bridgeSuspendExitIntercept(exit: ExitInterceptor): Map<String, Any?> {
    // The cast throws if owner is not an ExitInterceptOwner. A missing provider or a null result
    // gives the disabled fallback map.
    val provider = (exit.owner as ExitInterceptOwner).container.exitInterceptProvider
    return (provider?.invoke() as Map<String, Any?>?)
        ?: mapOf("enabled" to false, "message" to "exit intercept is unavailable")
}
