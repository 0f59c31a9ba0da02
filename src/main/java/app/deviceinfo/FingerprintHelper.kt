package app.deviceinfo

import java.security.MessageDigest

/** Which native metadata keys feed the stable and the environment fingerprint, and the hash of one. */
object FingerprintHelper {
    /**
     * Adding, removing or renaming a key changes the stable hash of every device.
     */
    private val stableKeys = listOf(
        "native.arch",
        "native.apiLevel",
        "native.prop.ro.product.cpu.abi",
        "native.prop.ro.product.cpu.abilist",
        "native.prop.ro.hardware",
        "native.prop.ro.boot.hardware",
        "native.kernel.sysname",
        "native.kernel.release",
        "native.kernel.machine",
        "native.cpu.processorCount",
        "native.cpu.Hardware",
        "native.cpu.Processor",
        "native.cpu.model name",
        "native.cpu.CPU architecture",
        "native.cpu.CPU implementer",
        "native.cpu.CPU part",
        "native.cpu.Features",
        "native.memory.MemTotal",
        "native.storage.data.totalBytes",
    )

    /**
     * Boot lock, emulator, tracer, SELinux and preload facts, which can change while the device
     * stays the same.
     */
    private val environmentKeys = listOf(
        "native.prop.ro.boot.verifiedbootstate",
        "native.prop.ro.boot.vbmeta.device_state",
        "native.prop.vendor.boot.verifiedbootstate",
        "native.prop.vendor.boot.vbmeta.device_state",
        "native.prop.ro.boot.flash.locked",
        "native.prop.ro.kernel.qemu",
        "native.prop.ro.kernel.qemu.avd_name",
        "native.prop.ro.ndk_translation.version",
        "native.prop.ro.dalvik.vm.native.bridge",
        "native.proc.tracerPid",
        "native.selinux.current",
        "native.env.LD_PRELOAD",
    )

    fun getStableKeys(): List<String> = stableKeys

    fun getEnvironmentKeys(): List<String> = environmentKeys

    /** Lowercase hex SHA-256 of the entries as "key=value" lines in the map's own order. */
    fun hashOf(entries: Map<String, String>): String =
        MessageDigest.getInstance("SHA-256")
            .digest(entries.entries.joinToString("\n") { (k, v) -> "$k=$v" }.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
