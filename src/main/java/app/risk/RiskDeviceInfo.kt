/*
 * Gathers app, device, environment and native signals into a payload and posts it as JSON to the
 * risk collect endpoint. It also returns a summary map of the same signals. Both paths get their
 * data from loadDeviceInfo, which runs one collection at a time under the mutex and keeps the
 * result in cachedInfo for later calls. Reporting runs on the IO dispatcher and collection on the
 * Default dispatcher. Errors are not thrown to callers: a report returns false and a summary
 * returns a short error map.
 */
package app.risk

import android.content.Context
import android.util.Log
import app.deviceinfo.AppInfo
import app.deviceinfo.DeviceDetails
import app.deviceinfo.DeviceInfo
import app.deviceinfo.DeviceInfoCollector
import app.deviceinfo.EnvironmentInfo
import app.deviceinfo.NativeInfo
import app.deviceinfo.RiskCollectPayload
import app.deviceinfo.RiskContext
import app.deviceinfo.Subject
import app.user.ApiConfig
import app.user.DeviceIdProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Risk device info collector.
 * Collects lightweight device signals and reports them to /risk/collect.
 */
object RiskDeviceInfo {
    /**
     * Makes concurrent callers of loadDeviceInfo wait for each other, so a second caller finds the
     * cache filled by the first instead of collecting again.
     */
    private val mutex = Mutex()
    /**
     * Volatile because collectLightweight reads it without holding the mutex, while writes happen
     * inside the lock.
     */
    @Volatile private var cachedInfo: DeviceInfo? = null
    /**
     * Written only by a failed collectLightweight and never reset here, so later successful
     * summaries still carry the previous error text.
     */
    @Volatile private var lastError: String? = null

    suspend fun reportRisk(
        context: Context,
        scene: String,
        userId: String,
        extras: Map<String, Any?> = emptyMap()
    ): Boolean =
        // The scene is passed as both scene and event type, and the account and session ids are
        // null, so the subject carries only the user id.
        reportRiskInfo(scene, context, scene, userId, null, null, extras)

    /**
     * Returns true once the HTTP call finishes without throwing. The response status is not
     * checked, so any completed response counts as success.
     */
    suspend fun reportRiskInfo(
        scene: String,
        context: Context,
        eventType: String,
        userId: String,
        accountId: String?,
        sessionId: String?,
        extras: Map<String, Any?>
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val payload = collectInfo(context, scene, eventType, userId, accountId, sessionId, extras).toJson()
                // The endpoint is ApiConfig.baseUrl() with the fixed path appended, and the body
                // uses ApiConfig.mediaType.
                val request = Request.Builder()
                    .url(ApiConfig.baseUrl() + "/risk/collect")
                    .post(payload.toRequestBody(ApiConfig.mediaType))
                    .build()
                withContext(Dispatchers.IO) {
                    sendRisk(request)
                }
                true
            } catch (t: Throwable) {
                Log.w("RiskDeviceInfo", "report failed scene=$scene error=${t.message}", t)
                false
            }
        }
    }

    private suspend fun collectInfo(
        context: Context,
        scene: String,
        eventType: String,
        userId: String,
        accountId: String?,
        sessionId: String?,
        extras: Map<String, Any?>
    ): RiskCollectPayload {
        // refresh is false, so every report reuses the first DeviceInfo collected in this process.
        val device = withContext(Dispatchers.Default) { loadDeviceInfo(false, context) }
        val legacyDeviceId = DeviceIdProvider.getPrefixedDeviceId()
        // Caller extras are added after the defaults, so a caller key overrides them. For example,
        // extras of channel=vip give channel=vip rather than normal. legacy_device_id is left out
        // when the prefixed id is blank.
        val extra = buildMap<String, Any?> {
            put("channel", "normal")
            if (legacyDeviceId.isNotBlank()) put("legacy_device_id", legacyDeviceId)
        } + extras
        // Request id and event time are assigned by the context itself
        val riskContext = RiskContext(
            scene,
            eventType,
            Subject(userId = userId, accountId = accountId, sessionId = sessionId),
            extra
        )
        // hookSignalCount adds two signal types, so 1 debug_hook signal and 2 hook_framework
        // signals give 3. signalTypes is deduplicated through toSet, which keeps the order in
        // which each type first appears.
        return RiskCollectPayload(
            requestId = riskContext.requestId,
            scene = riskContext.scene,
            eventType = riskContext.eventType,
            eventTime = riskContext.eventTime,
            subject = riskContext.subject,
            app = AppInfo(
                packageName = device.packageName,
                versionName = device.versionName,
                versionCode = device.versionCode,
                installSource = device.installer,
                signature = device.appSignatureSha256,
            ),
            device = DeviceDetails(
                instanceId = device.deviceInstanceId,
                androidId = device.androidId,
                stableHash = device.deviceFingerprint.stableHash,
                environmentHash = device.deviceFingerprint.environmentHash,
                fullHash = device.deviceFingerprint.combinedHash,
                brand = device.brand,
                manufacturer = device.manufacturer,
                model = device.model,
                device = device.device,
                product = device.product,
                hardware = device.hardware,
                osVersion = device.release,
                sdkInt = device.sdkInt,
                securityPatch = device.securityPatch,
                language = device.systemLanguage,
                timezone = device.timezone,
                screenWidth = device.widthPixels,
                screenHeight = device.heightPixels,
                devicePixelRatio = device.density,
                densityDpi = device.densityDpi,
                supportedAbis = device.supportedAbis,
                fingerprintComponents = device.deviceFingerprint.combinedFingerprint,
            ),
            environment = EnvironmentInfo(
                rootSignalCount = device.signalsOf("root").size,
                hookSignalCount = device.signalsOf("debug_hook").size + device.signalsOf("hook_framework").size,
                emulatorSignalCount = device.signalsOf("virtualization").size,
                signalTypes = device.environmentSignals.map { it.type }.toSet().toList(),
                signals = device.environmentSignals,
            ),
            native = NativeInfo(
                libraryLoaded = device.nativeInfo.available,
                factCount = device.nativeInfo.metadata.size,
                signalCount = device.nativeInfo.signals.size,
                errors = device.nativeInfo.evidence,
                facts = device.nativeInfo.metadata,
            ),
            extra = riskContext.extra,
        )
    }

    /**
     * One collection at a time; the last result is kept and returned unless [refresh] asks for a
     * new one.
     */
    private suspend fun loadDeviceInfo(refresh: Boolean, context: Context): DeviceInfo = mutex.withLock {
        // takeIf gives null when refresh is true, so the elvis branch collects again. If
        // collection throws, cachedInfo keeps its earlier value.
        cachedInfo?.takeIf { !refresh }
            ?: DeviceInfoCollector(context).collectDeviceInfo().also { cachedInfo = it }
    }

    /**
     * The body is read fully into a string and then dropped. use closes the response afterwards.
     */
    private fun sendRisk(request: Request) {
        ApiConfig.client.newCall(request).execute().use { it.body.string() }
    }

    /**
     * Returns a lightweight summary of the device info.
     * Failures are reported in the returned map instead of being thrown.
     */
    suspend fun collectLightweight(context: Context, refresh: Boolean): Map<String, Any?> {
        // Computed before the lock, so this is only a snapshot. If another caller fills the cache
        // first, the flag stays false even though the cached info is returned.
        val cached = !refresh && cachedInfo != null
        return try {
            val info = withContext(Dispatchers.Default) {
                loadDeviceInfo(refresh, context)
            }
            buildInfoMap(info, cached)
        } catch (t: Throwable) {
            val error = "${t.javaClass.simpleName}:${t.message.orEmpty()}"
            lastError = error
            Log.w("RiskDeviceInfo", "lightweightInfo failed: $error", t)
            // On failure, only three keys come back and cached is false, so callers must not
            // expect the device fields.
            mapOf("enabled" to true, "cached" to false, "lastError" to error)
        }
    }

    /**
     * These counts and signalTypes use the same rules as the payload in collectInfo, so a change
     * to either one should be made in both. lastError here comes from an earlier failed call, not
     * this one.
     */
    private fun buildInfoMap(info: DeviceInfo, cached: Boolean): Map<String, Any?> {
        return mapOf(
            "enabled" to true,
            "cached" to cached,
            "lastError" to lastError,
            "deviceInstanceId" to info.deviceInstanceId,
            "androidId" to info.androidId,
            "stableHash" to info.deviceFingerprint.stableHash,
            "environmentHash" to info.deviceFingerprint.environmentHash,
            "fullHash" to info.deviceFingerprint.combinedHash,
            "packageName" to info.packageName,
            "versionName" to info.versionName,
            "versionCode" to info.versionCode,
            "brand" to info.brand,
            "manufacturer" to info.manufacturer,
            "model" to info.model,
            "sdkInt" to info.sdkInt,
            "systemLanguage" to info.systemLanguage,
            "timezone" to info.timezone,
            "nativeLibraryLoaded" to info.nativeInfo.available,
            "signalTypes" to info.environmentSignals.map { it.type }.toSet().toList(),
            "rootSignalCount" to info.signalsOf("root").size,
            "hookSignalCount" to info.signalsOf("debug_hook").size + info.signalsOf("hook_framework").size,
            "emulatorSignalCount" to info.signalsOf("virtualization").size,
            "collectedAt" to info.startedAt,
            "finishedAt" to info.finishedAt,
        )
    }
}
