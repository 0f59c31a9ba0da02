/*
 * Gathers device and process context into a NativeDeviceSnapshot by combining metadata read in
 * Kotlin (from Build, system properties, /proc and /sys) with a key-value payload returned by a
 * JNI library. The library load is attempted once, when the object initializes, and its outcome
 * decides whether collect calls into native code at all. configure stores the package name and
 * files directory that collect later passes to the native probe, so those values stay empty unless
 * configure runs first. Native keys that start with the signal prefix are regrouped into Signal
 * objects, and all other native keys are merged into the metadata.
 */
package com.welvitra.come

import android.os.Build
import android.os.Process
import deviceinfo.NativeDeviceSnapshot
import deviceinfo.Signal
import deviceprobe.extractField
import deviceprobe.parseLines
import deviceprobe.putIfNotNull
import deviceprobe.readFileOrNull
import deviceprobe.statPath
import java.io.File
import java.util.Locale

/**
 * 设备探针在 Android 上通过 JNI 暴露的桥接层。
 *
 * 返回前需要把字符串 payload 转为类型化的 NativeDeviceSnapshot。
 * 缺少 native 库可以被接受：此时只返回纯 Kotlin 采集的元数据。
 * 但如果 native 库已加载，运行时错误会作为 evidence 上报。
 *
 * 桥接层还暴露 native 侧的 digest 函数。
 */
object NativeDeviceInfoBridge {
    private const val LIBRARY_NAME = "come_device_info"
    private const val SIGNAL_PREFIX = "signal."
    /**
     * Evaluated once at object initialization, this holds the load failure, or null on success.
     * Every later call checks it instead of retrying the load.
     */
    private val loadError: Throwable? = runCatching { System.loadLibrary(LIBRARY_NAME) }.exceptionOrNull()

    /**
     * Volatile, so a value written by configure on one thread is seen by collect on another. It
     * stays empty until configure runs.
     */
    @Volatile
    private var contextPackageName: String = ""

    @Volatile
    private var contextFilesDir: String = ""

    /**
     * 把 native payload 中以 "signal.<序号>." 为前缀的键还原为信号列表；缺少 type、category 或 source 的信号会被跳过。
     */
    private fun Map<String, String>.toEnvironmentSignals(): List<Signal> {
        // A missing or non-numeric count yields no signals. For example, with count "2" and only
        // signal.0.type, signal.0.category and signal.0.source present, one Signal is built and
        // index 1 is dropped.
        val count = this["${SIGNAL_PREFIX}count"]?.toIntOrNull() ?: return emptyList()
        // One timestamp is shared by every signal decoded from this payload.
        val observedAt = System.currentTimeMillis()
        return (0 until count).mapNotNull { index ->
            val prefix = "$SIGNAL_PREFIX$index."
            val type = this[prefix + "type"] ?: return@mapNotNull null
            val category = this[prefix + "category"] ?: return@mapNotNull null
            val source = this[prefix + "source"] ?: return@mapNotNull null
            val evidencePrefix = prefix + "evidence."
            // Evidence keys keep only the part after the evidence prefix, so
            // signal.0.evidence.path becomes path.
            val evidence = filterKeys { key -> key.startsWith(evidencePrefix) }
                .mapKeys { entry -> entry.key.removePrefix(evidencePrefix) }
            Signal(type, category, source, evidence, observedAt)
        }
    }

    /**
     * Renders a failure as the class simple name, a colon, then the message. A null message leaves
     * nothing after the colon.
     */
    private fun Throwable.toEvidence(): String = "${javaClass.simpleName}:${message.orEmpty()}"

    /**
     * 以快照形式返回设备上下文（native metadata 和 environment 信号）。
     */
    fun collect(): NativeDeviceSnapshot {
        // Built on every call, whether or not the native library loaded, so each returned snapshot
        // carries this Kotlin-side data.
        val fallbackMetadata = buildMap<String, String> {
            // The JVM os.arch property is used only when the ABI list is empty.
            putIfNotNull("native.arch", Build.SUPPORTED_ABIS.firstOrNull() ?: System.getProperty("os.arch"))
            putIfNotNull("native.apiLevel", Build.VERSION.SDK_INT)
            putIfNotNull("native.pid", Process.myPid())
            putIfNotNull("native.uid", Process.myUid())

            // 系统属性：
            listOf(
                "ro.product.cpu.abi",
                "ro.product.cpu.abilist",
                "ro.hardware",
                "ro.boot.hardware",
                "ro.boot.verifiedbootstate",
                "ro.boot.vbmeta.device_state",
                "vendor.boot.verifiedbootstate",
                "vendor.boot.vbmeta.device_state",
                "ro.boot.flash.locked",
                "ro.kernel.qemu",
                "ro.kernel.qemu.avd_name",
                "ro.ndk_translation.version",
                "ro.dalvik.vm.native.bridge"
            ).forEach { prop ->
                val value = runCatching {
                    // SystemProperties is reached by reflection. Any lookup or invoke failure
                    // becomes an empty string, and the blank check below then skips that property.
                    val systemProperties = Class.forName("android.os.SystemProperties")
                    val getMethod = systemProperties.getMethod("get", String::class.java)
                    getMethod.invoke(null, prop)?.toString().orEmpty()
                }.getOrDefault("")
                if (value.isNotBlank()) {
                    putIfNotNull("native.prop.$prop", value)
                }
            }

            // /proc/self/status
            val status = readFileOrNull("/proc/self/status").orEmpty()
            if (status.isNotBlank()) {
                putIfNotNull("native.proc.name", extractField(status, "Name"))
                putIfNotNull("native.proc.state", extractField(status, "State"))
                putIfNotNull("native.proc.uid", extractField(status, "Uid"))
                putIfNotNull("native.proc.gid", extractField(status, "Gid"))
                // A TracerPid value that does not parse as an integer is recorded as 0.
                putIfNotNull("native.proc.tracerPid", extractField(status, "TracerPid").toIntOrNull() ?: 0)
                putIfNotNull("native.proc.noNewPrivs", extractField(status, "NoNewPrivs"))
                putIfNotNull("native.proc.seccomp", extractField(status, "Seccomp"))
            }
            putIfNotNull("native.proc.cmdline", readFileOrNull("/proc/self/cmdline"))

            // SELinux
            putIfNotNull("native.selinux.current", readFileOrNull("/proc/self/attr/current"))
            putIfNotNull("native.selinux.previous", readFileOrNull("/proc/self/attr/prev"))

            // 内核 / CPU / 内存：
            putIfNotNull("native.kernel.sysname", "Linux")
            putIfNotNull("native.kernel.release", System.getProperty("os.version"))
            putIfNotNull("native.kernel.machine", System.getProperty("os.arch"))
            putIfNotNull("native.kernel.procVersion", readFileOrNull("/proc/version")?.lineSequence()?.firstOrNull())
            putIfNotNull("native.kernel.bootId", readFileOrNull("/proc/sys/kernel/random/boot_id")?.trim())

            val cpuinfo = readFileOrNull("/proc/cpuinfo").orEmpty()
            if (cpuinfo.isNotBlank()) {
                // Counts the lines whose text, after leading whitespace, begins with processor.
                val processorCount = cpuinfo.lineSequence()
                    .count { it.trimStart().startsWith("processor") }
                if (processorCount > 0) {
                    putIfNotNull("native.cpu.processorCount", processorCount)
                }
                val cpuKeys = setOf("Hardware", "Processor", "model name", "CPU architecture", "CPU implementer", "CPU part", "Features")
                parseLines(cpuinfo, cpuKeys).forEach { (key, value) ->
                    putIfNotNull("native.cpu.$key", value)
                }
            }

            val meminfo = readFileOrNull("/proc/meminfo").orEmpty()
            parseLines(meminfo, setOf("MemTotal", "MemAvailable", "SwapTotal", "SwapFree", "Zram", "CmaTotal", "CmaFree")).forEach { (key, value) ->
                putIfNotNull("native.memory.$key", value)
            }

            // 存储：
            statPath("data", "/data")
            statPath("external", "/storage/emulated/0")

            // 网络接口列表 + MAC 地址/运行状态：
            val netInterfaces = (File("/sys/class/net").listFiles()?.map { it.name }?.filter { it.isNotBlank() } ?: emptyList()).sorted()
            netInterfaces.forEach { iface ->
                val base = "native.net.${iface.lowercase(Locale.US)}"
                putIfNotNull("$base.address", readFileOrNull("/sys/class/net/$iface/address"))
                putIfNotNull("$base.operstate", readFileOrNull("/sys/class/net/$iface/operstate"))
                putIfNotNull("$base.type", readFileOrNull("/sys/class/net/$iface/type"))
            }
            if (netInterfaces.isNotEmpty()) {
                // The joined list is capped at the first 32 sorted names, while address, operstate
                // and type above are read for every interface.
                putIfNotNull("native.net.interfaces", netInterfaces.take(32).joinToString(","))
            }

            // 热区数量：
            val thermalZones = File("/sys/class/thermal").listFiles { file ->
                file.name.startsWith("thermal_zone")
            }
            // listFiles returns null when the directory cannot be listed, and in that case no
            // count is recorded at all rather than zero.
            if (thermalZones != null) {
                putIfNotNull("native.thermalZoneCount", thermalZones.size)
            }

            // 已知的环境变量：
            System.getenv("LD_PRELOAD")?.takeIf { it.isNotBlank() }?.let {
                putIfNotNull("native.env.LD_PRELOAD", it)
            }
        }
        // On a load failure, available is false and the load error is the only evidence.
        if (loadError != null) {
            return NativeDeviceSnapshot(
                available = false,
                metadata = fallbackMetadata,
                signals = emptyList(),
                evidence = listOf(loadError.toEvidence())
            )
        }

        // Any exception from the native call or from decoding keeps available true, since the
        // library did load, but drops the native metadata and signals and reports the error as
        // evidence.
        return runCatching {
            val payload = collectNativePayload(contextPackageName, contextFilesDir)
            NativeDeviceSnapshot(
                available = true,
                metadata = fallbackMetadata + payload.filterKeys { key -> !key.startsWith(SIGNAL_PREFIX) },
                signals = payload.toEnvironmentSignals(),
                evidence = emptyList()
            )
        }.getOrElse { error ->
            NativeDeviceSnapshot(
                available = true,
                metadata = fallbackMetadata,
                signals = emptyList(),
                evidence = listOf(error.toEvidence())
            )
        }
    }

    /**
     * 更新传给 native 探针的 Context 信息。
     */
    fun configure(packageName: String, filesDir: String) {
        contextPackageName = packageName
        contextFilesDir = filesDir
    }

    /**
     * 调用 native 侧的受保护 digest 函数。
     * 库未加载或调用失败时返回 null。
     */
    fun protectedDigest(input: String): String? {
        // Returns null without calling native code when the load failed. Otherwise, any exception
        // from the native digest also maps to null.
        if (loadError != null) return null
        return runCatching { deriveNativeDigest(input) }.getOrNull()
    }

    /**
     * The returned map is expected to hold plain metadata keys plus the signal-prefixed entries
     * that collect decodes into signals.
     */
    external fun collectNativePayload(packageName: String, filesDir: String): Map<String, String>

    external fun deriveNativeDigest(input: String): String
}
