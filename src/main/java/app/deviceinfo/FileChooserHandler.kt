/*
 * Routes a WebView file-input request to the activity's picker launcher and stores the WebView
 * callback on the activity, so the picker result can be delivered to it later. At most one
 * callback is held at a time. Both failure paths, building the intent and launching it, answer the
 * callback with null and clear it.
 */
package app.deviceinfo

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.recovery.WebFileChooser
import com.welvitra.dynamicdisk.MainActivity

internal class FileChooserHandler(
    private val activity: MainActivity
) : WebFileChooser {
    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        // Any earlier callback that was never answered is completed with null before it is
        // replaced.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = filePathCallback
        runCatching {
            fileChooserParams.createIntent().apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    // Multi-select is requested only when the page's input allows several files.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
        }.onSuccess { intent ->
            runCatching {
                activity.pickerLauncher.launch(intent)
            }.onFailure { throwable ->
                Log.w("WebFileChooser", "launch file chooser failed", throwable)
                activity.fileChooserCallback?.onReceiveValue(null)
                activity.fileChooserCallback = null
            }
        }.onFailure { throwable ->
            Log.w("WebFileChooser", "create file chooser intent failed", throwable)
            activity.fileChooserCallback?.onReceiveValue(null)
            activity.fileChooserCallback = null
        }
        // True tells WebView the request is handled even after a failure, since the callback was
        // already answered with null.
        return true
    }
}
