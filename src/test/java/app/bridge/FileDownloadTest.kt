package app.bridge

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class FileDownloadTest {
    private val backend = BackendStub().start()

    @After fun tearDown() = backend.stop()

    @Test
    fun downloadReportsProgressThenTheFileAndFailsForABadUrl(): Unit = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The bytes repeat 0 to 255, so a reordered or truncated download fails the array
        // comparison.
        val apk = ByteArray(300_000) { it.toByte() }
        backend.serveFile("/app.apk", apk, "application/vnd.android.package-archive")
        val states = HttpClient.download(context, backend.baseUrl + "/app.apk", "app.apk").toList()
        assertEquals(DataState.Initialized, states.first())
        // The state before the last is Progress(100), and the last is Success carrying the file.
        assertEquals(DataState.Progress(100), states[states.size - 2])
        assertArrayEquals(apk, (states.last() as DataState.Success).data.readBytes())

        val missing = HttpClient.download(context, backend.baseUrl + "/missing.apk", "missing.apk").toList()
        // A 404 fails with an "Unexpected code" message. An unparsable URL also ends in Failed.
        assertTrue((missing.last() as DataState.Failed).error.startsWith("Unexpected code"))
        assertTrue(HttpClient.download(context, "not a url", "x.apk").toList().last() is DataState.Failed)
    }
}
