package app.admin

import admin.AdminTokenGenerator
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.KeyEvent
import app.bridge.DomainState
import app.bridge.WebReloadBus
import app.stores.AppStores
import com.welvitra.come.services.HttpServerService
import com.welvitra.dynamicdisk.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AdminServerTest {
    private lateinit var service: ServiceController<HttpServerService>

    @Before
    fun startServer() {
        // startCommand runs onStartCommand, which starts the server on port 8080. destroy stops it
        // after each test so the next test can bind again.
        service = Robolectric.buildService(HttpServerService::class.java).create().startCommand(0, 1)
    }

    @After
    fun stopServer() {
        service.destroy()
    }

    private fun call(method: String, path: String, token: String? = null, body: String? = null): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("x-admin-token", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // HttpURLConnection throws when inputStream is read for codes of 400 and above, so those
        // bodies come from errorStream.
        val text = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
        return code to text
    }

    @Test
    fun adminApiIsServedBehindTheToken() {
        val token = AdminTokenGenerator.currentToken().value
        // A missing token and a wrong token are both refused with 401.
        assertEquals(401, call("GET", "/api/status").first)
        assertEquals(401, call("GET", "/api/status", "wrong").first)

        val status = call("GET", "/api/status", token)
        assertEquals(200, status.first)
        assertTrue(status.second, status.second.contains("\"currentDomain\":\"${DomainState.currentDomain}\""))

        // Only the lowercased host is kept: the scheme and path are dropped. It becomes the
        // current domain, the first domain and the stored override.
        val domain = call("POST", "/api/config/domain", token, """{"domain":"https://Mirror.Example.org/x"}""")
        assertEquals(200, domain.first)
        assertEquals("mirror.example.org", DomainState.currentDomain)
        assertEquals("mirror.example.org", DomainState.domains.first())
        assertEquals("mirror.example.org", AppStores.store.getString("debug_admin_domain_override", null))
        assertEquals(400, call("POST", "/api/config/domain", token, """{"domain":"not a host"}""").first)

        val entry = call("POST", "/api/config/entry-url?entryUrl=m.example.org/start", token)
        assertEquals(200, entry.first)
        assertEquals("https://m.example.org/start", AppStores.store.getString("debug_admin_entry_url_override", null))
        assertEquals("admin_entry_url_override", WebReloadBus.events.value?.reason)
        // A non-web scheme is refused with 400.
        assertEquals(400, call("POST", "/api/config/entry-url", token, """{"entryUrl":"ftp://x.org"}""").first)

        assertTrue(call("GET", "/api/logs", token).second.contains("entry url override set to https://m.example.org/start"))

        // Refresh answers with the new token, and from then on the old token gets 401.
        val refreshed = call("POST", "/api/token/refresh", token)
        assertEquals(200, refreshed.first)
        val newToken = AdminTokenGenerator.tokenValue
        assertNotEquals(token, newToken)
        assertTrue(refreshed.second.contains(newToken))
        assertEquals(401, call("GET", "/api/status", token).first)

        // An unknown path gives 404 and a wrong method gives 405. OPTIONS answers 200 even without
        // a token.
        assertEquals(404, call("GET", "/api/nothing", newToken).first)
        assertEquals(405, call("GET", "/api/reload", newToken).first)
        assertEquals(200, call("OPTIONS", "/api/nothing").first)
    }

    @Test
    fun reloadAndResetAskThePageToReload() {
        val token = AdminTokenGenerator.currentToken().value
        AppStores.store.putString("debug_admin_entry_url_override", "https://entry.example.org/")
        // The reload answer carries the entry URL it reloads, here the stored override.
        assertTrue(call("POST", "/api/reload", token).second.contains("https://entry.example.org/"))
        assertEquals("admin_manual_reload", WebReloadBus.events.value?.reason)

        AppStores.store.putString("debug_admin_domain_override", "mirror.example.org")
        // Reset drops both overrides, returns to the default domain and reloads its https URL.
        assertEquals(200, call("POST", "/api/reset", token).first)
        assertNull(AppStores.store.getString("debug_admin_entry_url_override", null))
        assertNull(AppStores.store.getString("debug_admin_domain_override", null))
        assertEquals("sample-site.example", DomainState.currentDomain)
        assertEquals("https://sample-site.example", WebReloadBus.events.value?.entryUrl)
    }

    @Test
    fun pageNeedsTheTokenButItsAssetsDoNot() {
        val token = AdminTokenGenerator.currentToken().value
        // The page needs the token as a query parameter, but its script and stylesheet are served
        // without one. The script sends the token in the x-admin-token header.
        assertEquals(401, call("GET", "/admin").first)
        assertTrue(call("GET", "/admin?token=$token").second.contains("admin.js"))
        assertTrue(call("GET", "/admin.js").second.contains("x-admin-token"))
        assertEquals(200, call("GET", "/admin.css").first)
    }

    @Test
    fun volumeKeySequenceShowsTheAdminLinkAndToken() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Keycodes 24 and 25 are volume up and down. Four presses do not yet complete the
        // sequence, so no dialog shows.
        intArrayOf(24, 25, 24, 25).forEach { activity.onKeyDown(it, KeyEvent(KeyEvent.ACTION_DOWN, it)) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.onKeyDown(24, KeyEvent(KeyEvent.ACTION_DOWN, 24))
        // Runs the work posted to the main looper so the dialog gets shown.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        val message = shadowOf(dialog).message.toString()
        val token = AdminTokenGenerator.currentToken().value
        assertTrue(message, message.contains("http://127.0.0.1:8080/admin?token=$token"))
        assertTrue(message, Regex("LAN URL:\\s+http://[0-9.]+:8080/admin\\?token=$token").containsMatchIn(message))
        assertTrue(message, Regex("Token:\\s+$token").containsMatchIn(message))
        // Showing the dialog also starts the server service.
        assertEquals(HttpServerService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
        // The neutral button refreshes the token.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertNotEquals(token, AdminTokenGenerator.tokenValue)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // The clipboard is first set to other text, so the copy is seen to replace it.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "other"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // Copy Link uses the token after the refresh, not the one first shown in the message.
        assertTrue("Copy Link copies the refreshed token: $copied", copied.endsWith("token=${AdminTokenGenerator.tokenValue}"))
    }
}
