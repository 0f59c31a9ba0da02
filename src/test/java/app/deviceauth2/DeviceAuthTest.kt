package app.deviceauth2

import android.util.Base64
import android.content.Context
import app.bridge.Analytics
import app.stores.AppStores
import com.welvitra.come.BaseApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStub
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

@RunWith(RobolectricTestRunner::class)
class DeviceAuthTest {
    private lateinit var stub: BackendStub
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The three calls of one sign-in, in order. authRequests counts the hits on each of them.
     */
    private val authPaths = listOf("init", "challenge", "session").map { "/user/auth/v1/device/$it" }

    @Before
    fun setUp() {
        // The app's own device-auth warmup at start finishes first, so only this test's calls count.
        runBlocking { (context as BaseApplication).appScope.coroutineContext[Job]!!.children.forEach { it.join() } }
        // The base URL points at this test's server only after it has started. tearDown clears it
        // so later tests never reach a stopped server.
        stub = BackendStub().start()
        System.setProperty("come.api.baseUrl", stub.baseUrl)
        // Every run starts with the same device id and no stored auth state, so each test signs in
        // from scratch.
        AppStores.secureStore.putString("device_id", "dev-1")
        runBlocking { DeviceAuthManager.clearAuthState() }
    }

    @After
    fun tearDown() {
        System.clearProperty("come.api.baseUrl")
        stub.stop()
    }

    private fun lastResultReason() =
        Analytics.events.last { it.first == "device_auth_session_result" }.second.getString("reason")

    private fun authRequests() = authPaths.map { stub.requestsTo(it).size }

    @Test
    fun ensureSessionSignsInOnceThenReusesTheStoredSession() = runBlocking {
        val first = DeviceAuthManager.ensureSession(context)
        assertNotNull(first)
        // One full sign-in costs exactly one call to each endpoint.
        assertEquals(listOf(1, 1, 1), authRequests())
        assertEquals(first, DeviceAuthManager.ensureSession(context))
        // The second call returns the stored session and makes no network call, so every count
        // stays at 1.
        assertEquals(listOf(1, 1, 1), authRequests())

        val body = """{"a":1}"""
        // The headers are built with lowercase "post" and still verify as "POST".
        val headers = DeviceAuthManager.buildSignedHeaders(first!!, "post", "/user/v1/x", body, body.toByteArray())
        assertTrue(stub.verifySignedHeaders("POST", "/user/v1/x", body, headers))
        // The signature covers the body: changing one byte of it fails verification.
        assertFalse(stub.verifySignedHeaders("POST", "/user/v1/x", """{"a":2}""", headers))
    }

    @Test
    fun aSignatureTheStandInRefusesOrAnErrorCodeGivesNoSession() = runBlocking {
        // A stored key pair whose private half does not match the registered public key.
        fun pair() = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }
        // Each pair() call makes a new key pair, so the stored private and public halves never
        // match.
        AppStores.secureStore.putString("come_device_auth_key_v1_private", Base64.encodeToString(pair().private.encoded, Base64.NO_WRAP))
        AppStores.secureStore.putString("come_device_auth_key_v1_public", Base64.encodeToString(pair().public.encoded, Base64.NO_WRAP))
        assertNull(DeviceAuthManager.ensureSession(context))
        // The refusal comes at the last step, after all three endpoints were called once.
        assertEquals(listOf(1, 1, 1), authRequests())
        assertEquals("invalid signature", lastResultReason())

        DeviceAuthManager.clearAuthState()
        // A negative skew makes the timestamp unacceptable. No failure path may leave a session
        // behind.
        stub.deviceAuth.timestampSkewSeconds = -1
        assertNull(DeviceAuthManager.ensureSession(context))
        assertEquals("timestamp out of range", lastResultReason())
        assertTrue(stub.deviceAuth.sessions.isEmpty())
    }
}
