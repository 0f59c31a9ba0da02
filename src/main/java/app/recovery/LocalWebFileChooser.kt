package app.recovery

import androidx.compose.runtime.staticCompositionLocalOf

/** The activity's file chooser for web screens; without one provided, requests are answered as cancelled. */
val LocalWebFileChooser = staticCompositionLocalOf<WebFileChooser> {
    object : WebFileChooser {
        override fun onShowFileChooser(
            filePathCallback: android.webkit.ValueCallback<Array<android.net.Uri>>,
            fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
        ): Boolean {
            // A null answer tells the WebView the choice was cancelled. Returning true marks the
            // request handled, so the page is not left waiting.
            filePathCallback.onReceiveValue(null)
            return true
        }
    }
}
