package app.recovery

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/** Answers the page's file chooser requests; the callback must be answered exactly once. */
interface WebFileChooser {
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean
}
