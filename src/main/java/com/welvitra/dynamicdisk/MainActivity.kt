package com.welvitra.dynamicdisk

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import admin.AdminDialog
import app.deviceinfo.ComposeContent

class MainActivity : ComponentActivity() {
    val adminDialog by lazy { AdminDialog(this) }
    private val recentKeys = ArrayDeque<Int>()

    /** The shown screen's back handler; while none is set, back does what the activity does by default. */
    val backPressHandler: MutableState<(() -> Unit)?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val handler = backPressHandler.value
                if (handler != null) {
                    handler()
                } else {
                    // With no page handler, this callback disables itself and dispatches again, so
                    // the default back behaviour runs instead of this callback again.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    // It is re-enabled so the next back press reaches the page handler again.
                    isEnabled = true
                }
            }
        })
        setContent { ComposeContent(0, START_ROUTE, this) }
    }

    // The volume keys pressed in the order of AdminDialog.adminKeySequence open the admin dialog.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            recentKeys.addLast(keyCode)
            // Only the latest presses are kept, so a wrong key slides out. With a five-key
            // sequence, six presses keep presses two to six.
            while (recentKeys.size > AdminDialog.adminKeySequence.size) recentKeys.removeFirst()
            if (recentKeys.toIntArray().contentEquals(AdminDialog.adminKeySequence)) {
                // Cleared so the presses that matched cannot reopen the dialog on the next volume
                // key.
                recentKeys.clear()
                adminDialog.show()
                // The completing press is consumed, so it does not reach the default volume
                // handling.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /** The page's open file chooser request, answered once by [pickerLauncher]'s result. */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // The picked files: several in clipData, one in data; none when cancelled.
        val data = result.data?.takeIf { result.resultCode == RESULT_OK }
        val uris = data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } } ?: data?.data?.let { arrayOf(it) }
        // The callback also gets null on cancel. It is cleared afterwards so each request is
        // answered only once.
        fileChooserCallback?.onReceiveValue(uris)
        fileChooserCallback = null
    }

    companion object {
        /** The start route: the home page, whose URL is the entry-URL override or the current domain's. */
        const val START_ROUTE = "/home"
    }
}
