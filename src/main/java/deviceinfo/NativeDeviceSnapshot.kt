package deviceinfo

/**
 * One environment finding: what was seen ([type]), its group ([category], e.g. "root",
 * "debug_hook", "hook_framework", "virtualization"), who saw it ([source]) and the facts behind it.
 */
data class Signal(
    val type: String,
    val category: String,
    val source: String,
    val evidence: Map<String, String>,
    val timestamp: Long,
)

/**
 * What NativeDeviceInfoBridge.collect returns: whether the native library answered, the flat
 * metadata map, the signals it reported and the errors met on the way.
 */
data class NativeDeviceSnapshot(
    val available: Boolean,
    val metadata: Map<String, String>,
    val signals: List<Signal>,
    val evidence: List<String>,
) {
    /** The metadata is the native part of the device fingerprint, read by FingerprintHelper's keys. */
    val fingerprint: Map<String, String> get() = metadata
}
