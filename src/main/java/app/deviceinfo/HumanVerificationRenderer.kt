package app.deviceinfo

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.route.RouteResolver

/** The verification page's path on the site; the page answers through [VerificationPageBridge]. */
const val HUMAN_VERIFICATION_PATH = "/human-verification"

/**
 * The human-verification screen: the site's verification page in a WebView, which calls
 * HumanVerification.onToken(token) or HumanVerification.onFailure(reason); Cancel is a failure.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun HumanVerificationRenderer(onToken: (String) -> Unit, onFailure: (String) -> Unit) {
    // The latest callbacks, so the WebView, which is built once, calls the current ones after
    // recomposition.
    val currentOnToken by rememberUpdatedState(onToken)
    val currentOnFailure by rememberUpdatedState(onFailure)
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Human verification", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // Cancel reports a failure with reason user_cancelled.
                TextButton(onClick = { currentOnFailure("user_cancelled") }) { Text("Cancel") }
            }
            // factory runs once, so the page loads once and is not reloaded on recomposition.
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    // Exposed to the page as HumanVerification. The page must call it by this
                    // exact name.
                    addJavascriptInterface(VerificationPageBridge({ currentOnToken(it) }, { currentOnFailure(it) }), "HumanVerification")
                    loadUrl(RouteResolver.getBaseUrl() + HUMAN_VERIFICATION_PATH)
                }
            })
        }
    }
}

/** What the verification page calls; the answers are handed to the main thread. */
class VerificationPageBridge(private val onToken: (String) -> Unit, private val onFailure: (String) -> Unit) {
    /**
     * Page calls arrive on a WebView background thread. Posting moves the callbacks onto the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onToken(token: String) {
        main.post { onToken.invoke(token) }
    }

    @JavascriptInterface
    fun onFailure(reason: String) {
        main.post { onFailure.invoke(reason) }
    }
}
