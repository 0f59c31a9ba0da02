package app.offline

import android.net.Uri
import app.user.UserApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class OfflineUpdateTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server, stopped in tearDown.
     */
    private val backend = BackendStub().start()

    @Before fun setUp() {
        System.setProperty("come.api.baseUrl", backend.baseUrl)
        // domains is shared state. Clearing it stops a host registered by an earlier test from
        // being reused.
        OfflineManager.domains.clear()
    }

    @After fun tearDown() {
        System.clearProperty("come.api.baseUrl")
        backend.stop()
    }

    /**
     * Builds the archive in memory. With no entries it is an empty but valid zip.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()

    /** The steps checkApkUpgrade takes: upgrade metadata, register the host, download, unzip and apply now. */
    private fun upgrade(current: String): Pair<OfflineWebUpdater, String?> = runBlocking {
        // Code 0 means success. data!! fails the test if a successful reply carries no data.
        val data = UserApi.checkResourceUpgrade(current, "h5").also { assertEquals(0, it.code) }.data!!
        val host = Uri.parse(data.cache_address).host!!
        OfflineManager.registerDomains(listOf(host))
        val updater = OfflineManager.domains[host]!!.updater
        var result: String? = "not reported"
        // A delta link is preferred when present. The delta flag passed below must match the link
        // chosen.
        val link = data.delta_download_link.ifEmpty { data.download_link }
        // result starts non-null, so a null afterwards means the callback reported success, not
        // that it was never called.
        updater.downloadUpdate(data.cache_address, link, data.delta_download_link.isNotEmpty(), true, { result = it }, data.release_version)
        updater to result
    }

    @Test
    fun fullThenDeltaUpgradeIsAppliedAndServed() {
        backend.addResourcePackage("h5", "1.0.0", zip("index.html" to "v1", "js/app.js" to "a1"), cacheAddress = "https://game.test/")
        val (updater, full) = upgrade("")
        // A null result is success.
        assertNull(full)
        assertEquals("v1", File(updater.domainDir, "index.html").readText())
        assertEquals("1.0.0", updater.prefs.getString("version", null))

        // The full 1.0.1 package is empty and only the delta from 1.0.0 carries a change. Files
        // left untouched therefore show the delta path ran.
        backend.addResourcePackage("h5", "1.0.1", zip(), cacheAddress = "https://game.test/", deltas = mapOf("1.0.0" to zip("js/app.js" to "a2")))
        assertNull(upgrade("1.0.0").second)
        assertEquals("v1", File(updater.domainDir, "index.html").readText())
        assertEquals("a2", File(updater.domainDir, "js/app.js").readText())
        // The replaced file's previous content is kept in backupDir.
        assertEquals("a1", File(updater.backupDir, "js/app.js").readText())
        assertEquals("1.0.1", updater.prefs.getString("version", null))

        // admin.css is not in domainDir yet is served, so the loader also serves from the source
        // named "admin". A file found in neither gives null.
        val loader = OfflineAssetLoader(RuntimeEnvironment.getApplication(), updater.domainDir, "admin")
        assertEquals("a2", loader.handle("js/app.js")!!.data.reader().readText())
        assertTrue(loader.handle("admin.css")!!.data.reader().readText().isNotEmpty())
        assertNull(loader.handle("missing.js"))
    }

    @Test
    fun rulesUnderTheUpdate() {
        // A "../" entry is refused and nothing lands outside the temp directory.
        backend.addResourcePackage("h5", "1.0.0", zip("../evil.txt" to "x"), cacheAddress = "https://evil.test/")
        val (evil, refused) = upgrade("")
        assertTrue(refused!!.contains("outside of the destination"))
        // Nothing may land beside the domain directory either.
        assertFalse(File(evil.domainDir.parentFile, "evil.txt").exists())

        // The cache address path prefixes the entries; a delta with no active files fails.
        val updater = OfflineWebUpdater(RuntimeEnvironment.getApplication(), "site.test")
        val zipFile = File(updater.context.cacheDir, "p.zip").apply { writeBytes(zip("a.txt" to "A")) }
        // "/site/" prefixes each entry, so "a.txt" unpacks to "site/a.txt".
        OfflineWebUpdater.unzipFile(updater, zipFile, updater.tempDir, "/site/")
        assertEquals("A", File(updater.tempDir, "site/a.txt").readText())
        backend.serveFile("/p.zip", zipFile.readBytes())
        var result: String? = null
        // A delta needs existing active files to patch. This fresh updater has none, so the update
        // fails.
        runBlocking { updater.downloadUpdate("https://site.test/", backend.baseUrl + "/p.zip", true, true, { result = it }, "2") }
        assertTrue(result!!.startsWith("Active directory is empty"))

        // Not applied now: marked pending, the active copy untouched until applyTempToActive swaps it in.
        runBlocking { updater.downloadUpdate("https://site.test/", backend.baseUrl + "/p.zip", false, false, { result = it }, "2") }
        assertTrue(updater.prefs.getBoolean("has_pending_update", false))
        assertFalse(File(updater.domainDir, "a.txt").exists())
        updater.applyTempToActive()
        assertEquals("A", File(updater.domainDir, "a.txt").readText())
        assertEquals("2", updater.prefs.getString("version", null))
        // A completed swap clears the pending marker.
        assertNull(updater.prefs.getString("pending_version", null))
        // A swap with nothing to move in keeps the version, so the package is fetched again.
        updater.prefs.edit().putString("pending_version", "3").commit()
        updater.applyTempToActive()
        assertEquals("2", updater.prefs.getString("version", null))
    }
}
