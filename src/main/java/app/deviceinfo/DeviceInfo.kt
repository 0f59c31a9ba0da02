package app.deviceinfo

import deviceinfo.NativeDeviceSnapshot
import deviceinfo.Signal

/** One DeviceInfoCollector.collectDeviceInfo result: app, build, screen, native and environment facts. */
data class DeviceInfo(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long?,
    val installer: String?,
    val appSignatureSha256: List<String>,
    val deviceInstanceId: String,
    val androidId: String?,
    val sdkInt: Int,
    val release: String,
    val securityPatch: String,
    val systemLanguage: String,
    val timezone: String,
    val brand: String,
    val manufacturer: String,
    val model: String,
    val device: String,
    val product: String,
    val hardware: String,
    val fingerprint: String,
    val board: String,
    val bootloader: String,
    val display: String,
    val host: String,
    val id: String,
    val tags: String,
    val type: String,
    val user: String,
    val radioVersion: String?,
    val buildTime: Long,
    val supportedAbis: List<String>,
    val widthPixels: Int,
    val heightPixels: Int,
    val density: Float,
    val densityDpi: Int,
    val deviceFingerprint: DeviceFingerprint,
    val nativeInfo: NativeDeviceSnapshot,
    val environmentSignals: List<Signal>,
    val startedAt: Long,
    val finishedAt: Long,
) {
    /** The environment signals of one category, e.g. "root". */
    fun signalsOf(category: String): List<Signal> = environmentSignals.filter { it.category == category }
}

/**
 * The device's hashes: [stableHash] over facts that stay while the device does, [environmentHash]
 * over the environment signals and [combinedHash] over both, with the entries each was made from.
 */
data class DeviceFingerprint(
    val fingerprintHash: String,
    val stableHash: String,
    val environmentHash: String,
    val combinedHash: String,
    val stableFingerprint: Map<String, String>,
    val environmentFingerprint: Map<String, String>,
    val combinedFingerprint: Map<String, String>,
    val environmentSignalTypes: List<String>,
    val computedAt: Long,
) {
    companion object {
        /**
         * The placeholder has blank hashes, empty maps, no signal types and computedAt 0.
         */
        fun empty() = DeviceFingerprint("", "", "", "", emptyMap(), emptyMap(), emptyMap(), emptyList(), 0L)
    }
}
