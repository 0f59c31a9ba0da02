/*
 * Builds one JSON string describing a risk-collection event: the top-level request id, scene,
 * event type and time, then nested objects for subject, app, device, environment signals and
 * native results, plus a free-form extra map. toJson fills nested JSONObjects in a fixed key order
 * and serializes them once at the end. The putField, toJsonArray and toJsonValue extension helpers
 * handle nullable fields, lists and maps. Several keys are always passed null through putField:
 * invite_user_id, play_integrity_token, web, payment and human_verification. hashCode and toString
 * are overridden so that web, payment and humanVerification count as fields that are always null.
 */
package app.deviceinfo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The generated equals still compares only these ten constructor properties, so payloads that are
 * equal also hash equal under the custom hashCode below.
 */
data class RiskCollectPayload(
    val requestId: String,
    val scene: String,
    val eventType: String,
    val eventTime: Long,
    val subject: Subject,
    val app: AppInfo,
    val device: DeviceDetails,
    val environment: EnvironmentInfo,
    val native: NativeInfo,
    val extra: Map<String, Any?>,
) {
    /**
     * Every nested object is built before its parent put runs, so the string is produced only
     * after the whole tree exists. A JSONException from org.json, for example a NaN or infinite
     * numeric value, propagates and no string is returned.
     */
    @Throws(JSONException::class)
    fun toJson(): String = JSONObject()
        .put("request_id", requestId)
        .put("scene", scene)
        .put("event_type", eventType)
        .put("event_time", eventTime)
        .put(
            "subject",
            JSONObject()
                .putField("user_id", subject.userId)
                .putField("account_id", subject.accountId)
                .putField("session_id", subject.sessionId)
                .putField("invite_user_id", null)
        )
        .put(
            "app",
            JSONObject()
                .put("package_name", app.packageName)
                .putField("version_name", app.versionName)
                .putField("version_code", app.versionCode)
                .putField("install_source", app.installSource)
                .put("app_signature_sha256", app.signature.toJsonArray())
                .putField("play_integrity_token", null)
        )
        .put(
            "device",
            JSONObject()
                .put("device_instance_id", device.instanceId)
                .putField("android_id", device.androidId)
                .put("stable_hash", device.stableHash)
                .put("environment_hash", device.environmentHash)
                .put("full_hash", device.fullHash)
                .put("brand", device.brand)
                .put("manufacturer", device.manufacturer)
                .put("model", device.model)
                .put("device", device.device)
                .put("product", device.product)
                .put("hardware", device.hardware)
                .put("os_version", device.osVersion)
                .put("sdk_int", device.sdkInt)
                .put("security_patch", device.securityPatch)
                .put("language", device.language)
                .put("timezone", device.timezone)
                .put("screen_width", device.screenWidth)
                .put("screen_height", device.screenHeight)
                .put("device_pixel_ratio", device.devicePixelRatio)
                .put("density_dpi", device.densityDpi)
                .put("supported_abis", device.supportedAbis.toJsonArray())
                .put("fingerprint_components", device.fingerprintComponents.toJsonValue())
        )
        .put(
            "environment",
            JSONObject()
                .put("root_signal_count", environment.rootSignalCount)
                .put("hook_signal_count", environment.hookSignalCount)
                .put("emulator_signal_count", environment.emulatorSignalCount)
                .put("signal_types", environment.signalTypes.toJsonArray())
                .put(
                    "signals",
                    JSONArray(
                        environment.signals.map { signal ->
                            JSONObject()
                                .put("type", signal.type)
                                .put("category", signal.category)
                                .put("source", signal.source)
                                .put("evidence", signal.evidence.toJsonValue())
                                .put("timestamp", signal.timestamp)
                        }
                    )
                )
        )
        .put(
            "native",
            JSONObject()
                .put("library_loaded", native.libraryLoaded)
                .put("fact_count", native.factCount)
                .put("signal_count", native.signalCount)
                .put("errors", native.errors.toJsonArray())
                .put("facts", native.facts.toJsonValue())
        )
        .putField("web", null)
        .putField("payment", null)
        .putField("human_verification", null)
        .put("extra", extra.toJsonValue())
        .toString()

    // web, payment and humanVerification are always null and hash to 0
    override fun hashCode(): Int {
        // Folds the fields with multiplier 31 in the order native, web, payment, extra,
        // humanVerification, which is the same order toString uses.
        var result = requestId.hashCode()
        result = 31 * result + scene.hashCode()
        result = 31 * result + eventType.hashCode()
        result = 31 * result + eventTime.hashCode()
        result = 31 * result + subject.hashCode()
        result = 31 * result + app.hashCode()
        result = 31 * result + device.hashCode()
        result = 31 * result + environment.hashCode()
        result = 31 * result + native.hashCode()
        // Web and payment each add 0, so their two steps reduce to extra multiplications. After
        // native the value is r; web gives 31r, payment gives 31²r, and extra gives 31³r +
        // extra.hashCode().
        result = 31 * 31 * 31 * result + extra.hashCode()
        // This is the humanVerification step: 31 times the running value, plus 0.
        return 31 * result
    }

    /**
     * Lists the three always-null fields in the same order as hashCode, so the text matches the
     * shape a data class would print.
     */
    override fun toString(): String =
        "RiskCollectPayload(requestId=$requestId, scene=$scene, eventType=$eventType, eventTime=$eventTime, " +
            "subject=$subject, app=$app, device=$device, environment=$environment, native=$native, " +
            "web=null, payment=null, extra=$extra, humanVerification=null)"
}
