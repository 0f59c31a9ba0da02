package webclient

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** The page's WebChromeClient: progress, full-screen custom views and file choosers. */
class ChromeClient(private val callbacks: ChromeCallbacks) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        callbacks.onProgressChanged(newProgress)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        callbacks.logSnapshot("onShowCustomView", null, "view=$view")
        // The event is logged even when no view or callback comes, but then nothing is shown.
        if (view == null || callback == null) return
        callbacks.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        callbacks.logSnapshot("onHideCustomView", null, "")
        callbacks.onHideCustomView()
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        callbacks.logSnapshot("onShowFileChooser", webView, "mode=${fileChooserParams?.mode}")
        // Returning false tells WebView that no chooser was opened, so it does not wait for
        // filePathCallback.
        if (filePathCallback == null || fileChooserParams == null) return false
        // fileChooser() is called for each request, so the current chooser handles it.
        return callbacks.fileChooser().onShowFileChooser(filePathCallback, fileChooserParams)
    }
}
