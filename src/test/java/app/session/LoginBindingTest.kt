package app.session

import app.stores.AppStores
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class LoginBindingTest {
    @Test
    fun loginStepsBindTheStoredAfIdAndFcmToken() = runBlocking {
        val stub = BackendStub().start()
        System.setProperty("come.api.baseUrl", stub.baseUrl)
        try {
            AppStores.store.putString("af_id", "af-123")
            AppStores.store.putString("fcm_token", "fcm-456")
            SessionBootstrap(0, null, 7)()
            SessionBootstrap(0, null, 8)()
            assertEquals(listOf("af-123"), stub.afidBinds.map { it.get("afid").asString })
            assertEquals(listOf("fcm-456"), stub.fcmTokenBinds.map { it.get("fcmToken").asString })
        } finally {
            System.clearProperty("come.api.baseUrl")
            stub.stop()
        }
    }
}
