package app.deviceinfo

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import android.provider.Settings
import deviceinfo.Signal
import java.io.File

/** The environment signals found on the Java side. */
data class DeviceEvidence(val signals: List<Signal>)

/**
 * Looks for root, debugging, hook frameworks and emulators from the Java side; each finding is a
 * Signal with source "java" in the categories RiskDeviceInfo counts.
 */
class DeviceEvidenceCollector(private val context: Context) {

    fun collectDeviceEvidence(): DeviceEvidence {
        // One timestamp shared by every signal of a run.
        val now = System.currentTimeMillis()
        val signals = mutableListOf<Signal>()
        fun add(type: String, category: String, evidence: Map<String, String>) {
            signals += Signal(type, category, "java", evidence, now)
        }

        // One signal per su path found, so several paths give several signals.
        suPaths.filter { File(it).exists() }.forEach { add("su_binary", "root", mapOf("path" to it)) }
        // Build.TAGS may be null, and orEmpty treats that as no tags.
        if (Build.TAGS.orEmpty().contains("test-keys")) add("test_keys", "root", mapOf("tags" to Build.TAGS))

        // Kotlin's infix and binds tighter than !=, so this tests the masked flag.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            add("app_debuggable", "debug_hook", mapOf("flag" to "FLAG_DEBUGGABLE"))
        }
        if (Debug.isDebuggerConnected()) add("debugger_connected", "debug_hook", mapOf("debugger" to "connected"))
        // Defaults to 0 when the setting is absent.
        if (Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1) {
            add("adb_enabled", "debug_hook", mapOf("setting" to Settings.Global.ADB_ENABLED))
        }

        // A class counts when it can be loaded in this process.
        hookClasses.filter { runCatching { Class.forName(it) }.isSuccess }
            .forEach { add("hook_class", "hook_framework", mapOf("class" to it)) }

        // Only facts that contain a mark, ignoring case, stay, and all of them form one signal.
        // E.g. model "sdk_gphone64" keeps the model entry.
        val emulatorFacts = mapOf(
            "fingerprint" to Build.FINGERPRINT.orEmpty(),
            "model" to Build.MODEL.orEmpty(),
            "hardware" to Build.HARDWARE.orEmpty(),
            "product" to Build.PRODUCT.orEmpty(),
        ).filterValues { value -> emulatorMarks.any { value.contains(it, ignoreCase = true) } }
        if (emulatorFacts.isNotEmpty()) add("emulator_build", "virtualization", emulatorFacts)

        return DeviceEvidence(signals)
    }

    private companion object {
        val suPaths = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/adb/magisk",
        )
        val hookClasses = listOf("de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS")
        val emulatorMarks = listOf("generic", "emulator", "goldfish", "ranchu", "sdk_gphone", "vbox86")
    }
}
