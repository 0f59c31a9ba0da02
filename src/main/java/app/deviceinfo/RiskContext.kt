package app.deviceinfo

import deviceinfo.Signal
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** The subject part of the /risk/collect payload. */
data class Subject(val userId: String?, val accountId: String?, val sessionId: String?)

/** One risk event: its own request id and event time, the scene and event type, subject and extras. */
class RiskContext(
    val scene: String,
    val eventType: String,
    val subject: Subject,
    val extra: Map<String, Any?>,
) {
    /**
     * A fresh UUID per instance, so two events built from the same inputs still carry different
     * request ids.
     */
    val requestId: String = UUID.randomUUID().toString()
    /**
     * The time the context was built, not the time the payload is sent.
     */
    val eventTime: Long = System.currentTimeMillis()
}

/** The device part of the /risk/collect payload. */
data class DeviceDetails(
    val instanceId: String,
    val androidId: String?,
    val stableHash: String,
    val environmentHash: String,
    val fullHash: String,
    val brand: String,
    val manufacturer: String,
    val model: String,
    val device: String,
    val product: String,
    val hardware: String,
    val osVersion: String,
    val sdkInt: Int,
    val securityPatch: String,
    val language: String,
    val timezone: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val devicePixelRatio: Float,
    val densityDpi: Int,
    val supportedAbis: List<String>,
    val fingerprintComponents: Map<String, String>,
)

/** The environment part of the /risk/collect payload. */
data class EnvironmentInfo(
    val rootSignalCount: Int,
    val hookSignalCount: Int,
    val emulatorSignalCount: Int,
    val signalTypes: List<String>,
    val signals: List<Signal>,
)

/** The native part of the /risk/collect payload. */
data class NativeInfo(
    val libraryLoaded: Boolean,
    val factCount: Int,
    val signalCount: Int,
    val errors: List<String>,
    val facts: Map<String, String>,
)

/** Puts [value], or JSON null when it is null. */
internal fun JSONObject.putField(name: String, value: Any?): JSONObject = put(name, value ?: JSONObject.NULL)

/**
 * Each element goes through toJsonValue, so nested maps and lists become JSON and null elements
 * become JSON null.
 */
internal fun Iterable<*>.toJsonArray(): JSONArray = JSONArray().also { array -> forEach { array.put(it.toJsonValue()) } }

/** Maps become objects and lists arrays, all the way down; null becomes JSON null. */
internal fun Any?.toJsonValue(): Any = when (this) {
    // JSONObject.NULL keeps the key present, because org.json's put with a plain null removes the
    // key instead.
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().also { obj -> forEach { (k, v) -> obj.put(k.toString(), v.toJsonValue()) } }
    is Iterable<*> -> toJsonArray()
    else -> this
}
