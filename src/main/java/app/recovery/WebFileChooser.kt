package app.recovery

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.startup.WebScreenModel

/** Answers the page's file chooser requests; the callback must be answered exactly once. */
interface WebFileChooser {
    /**
     * Returning true commits to answering filePathCallback; a callback never answered leaves the
     * page's chooser waiting.
     */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean

    /** Makes this the chooser [model]'s page asks from now on. */
    fun attach(model: WebScreenModel) {
        // Replaces any chooser attached earlier; the model keeps only one.
        model.webFileChooser = this
    }
}
