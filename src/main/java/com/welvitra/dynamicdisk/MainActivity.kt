package com.welvitra.dynamicdisk

import android.net.Uri
import android.view.KeyEvent
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import admin.AdminDialog

class MainActivity : ComponentActivity() {
    val adminDialog by lazy { AdminDialog(this) }
    private val recentKeys = ArrayDeque<Int>()

    // The volume keys pressed in the order of AdminDialog.bitPattern open the admin dialog.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            recentKeys.addLast(keyCode)
            while (recentKeys.size > AdminDialog.bitPattern.size) recentKeys.removeFirst()
            if (recentKeys.toIntArray().contentEquals(AdminDialog.bitPattern)) {
                recentKeys.clear()
                adminDialog.show()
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
        fileChooserCallback?.onReceiveValue(uris)
        fileChooserCallback = null
    }
}
