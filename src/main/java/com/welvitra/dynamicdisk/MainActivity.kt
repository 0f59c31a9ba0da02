package com.welvitra.dynamicdisk

import android.net.Uri
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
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
        fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        fileChooserCallback = null
    }
}
