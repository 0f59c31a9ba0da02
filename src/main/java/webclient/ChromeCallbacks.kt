package webclient

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.recovery.WebFileChooser

/** What ChromeClient hands its events to; [fileChooser] is read at each request. */
class ChromeCallbacks(
    val logSnapshot: (String, WebView?, String) -> Unit,
    val onProgressChanged: (Int) -> Unit,
    val onShowCustomView: (View, WebChromeClient.CustomViewCallback) -> Unit,
    val onHideCustomView: () -> Unit,
    val fileChooser: () -> WebFileChooser,
)
