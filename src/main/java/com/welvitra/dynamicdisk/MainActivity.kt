package com.welvitra.dynamicdisk

import android.view.KeyEvent
import androidx.activity.ComponentActivity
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
}
