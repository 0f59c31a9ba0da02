package app.deviceinfo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.welvitra.dynamicdisk.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webclient.ChromeCallbacks
import webclient.ChromeClient

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun pageFileChooserGoesThroughTheActivityPickerAndGetsItsAnswer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val chrome = ChromeClient(ChromeCallbacks({ _, _, _ -> }, {}, { _, _ -> }, {}, { FileChooserHandler(activity) }))
        val answers = ArrayList<Array<Uri>?>()
        assertTrue(chrome.onShowFileChooser(WebView(activity), { answers += it }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = Uri.parse("content://media/picked/1")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.single()!!.toList())

        chrome.onShowFileChooser(WebView(activity), { answers += it }, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
    }
}
