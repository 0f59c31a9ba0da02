package app.risk

import android.os.Build
import android.provider.Settings
import app.deviceinfo.DeviceInfoCollector
import app.stores.AppStores
import app.user.DeviceIdProvider
import deviceprobe.extractField
import deviceprobe.parseLines
import deviceprobe.putIfNotNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class RiskInfoTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun fingerprintHashesAreStableAndFollowTheirSignals() {
        val first = DeviceInfoCollector(context).collectDeviceInfo()
        val again = DeviceInfoCollector(context).collectDeviceInfo()
        // computedAt is zeroed because it is the only field that differs between two runs.
        assertEquals(first.deviceFingerprint.copy(computedAt = 0), again.deviceFingerprint.copy(computedAt = 0))
        assertEquals(first.deviceInstanceId, again.deviceInstanceId)
        // No native library loads under Robolectric.
        assertFalse(first.nativeInfo.available)

        // Turning ADB on changes only the environment hash and adds its signal type.
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val adb = DeviceInfoCollector(context).collectDeviceInfo().deviceFingerprint
        assertEquals(first.deviceFingerprint.stableHash, adb.stableHash)
        assertNotEquals(first.deviceFingerprint.environmentHash, adb.environmentHash)
        assertTrue("adb_enabled" in adb.environmentSignalTypes)

        val model = Build.MODEL
        // A model change moves the stable hash but not the environment one, and the combined hash
        // follows both.
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "Other Phone")
        try {
            val moved = DeviceInfoCollector(context).collectDeviceInfo().deviceFingerprint
            assertNotEquals(adb.stableHash, moved.stableHash)
            assertEquals(adb.environmentHash, moved.environmentHash)
            assertNotEquals(adb.combinedHash, moved.combinedHash)
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MODEL", model)
        }
    }

    @Test
    fun reportRiskPostsAPayloadTheStandInReadsBack() = runBlocking {
        val stub = BackendStub().start()
        System.setProperty("come.api.baseUrl", stub.baseUrl)
        try {
            AppStores.secureStore.putString("device_id", "dev-1")
            assertTrue(RiskDeviceInfo.reportRisk(context, "guest_login", "u-1", mapOf("login_status" to "1")))
            val payload = stub.riskPayloads.single()
            assertEquals("guest_login", payload.get("scene").asString)
            assertEquals("u-1", payload.getAsJsonObject("subject").get("user_id").asString)
            val extra = payload.getAsJsonObject("extra")
            assertEquals("1", extra.get("login_status").asString)
            // The old-style device id travels in extra, the prefixed form from the stored "dev-1".
            assertEquals(DeviceIdProvider.getPrefixedDeviceId(), extra.get("legacy_device_id").asString)
            // Recomputing the lightweight info must give the same stable hash that was sent.
            val light = RiskDeviceInfo.collectLightweight(context, false)
            assertEquals(light["stableHash"], payload.getAsJsonObject("device").get("stable_hash").asString)
            assertEquals(false, payload.getAsJsonObject("native").get("library_loaded").asBoolean)
        } finally {
            System.clearProperty("come.api.baseUrl")
            stub.stop()
        }
    }

    @Test
    fun probeHelperRules() {
        val status = "Name:\tjava\nTracerPid:\t0\nUid:\t1000\t1000\n"
        assertEquals("0", extractField(status, "TracerPid"))
        // A missing field gives an empty string, not null.
        assertEquals("", extractField(status, "Seccomp"))
        val cpu = "processor\t: 0\nHardware\t: Qcom\nprocessor\t: 1\nHardware\t: later\n"
        // The first value wins; a later "Hardware" line is ignored.
        assertEquals(mapOf("Hardware" to "Qcom"), parseLines(cpu, setOf("Hardware")))
        val map = mutableMapOf<String, String>()
        // null and blank values are skipped and kept ones are trimmed: " x\n" becomes "x".
        map.putIfNotNull("a", null); map.putIfNotNull("b", "  "); map.putIfNotNull("c", " x\n")
        assertEquals(mapOf("c" to "x"), map)
    }
}
