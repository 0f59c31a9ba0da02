package app.recovery

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import app.route.AppNavigator
import bridge.PageTracker
import org.json.JSONObject
import webclient.ExitInterceptor

/** What a web screen builds each of its WebViews from: clients, bridge wiring and tracking. */
class WebViewBuilder(
    val context: Context,
    val navigator: AppNavigator,
    val bridgeHandlers: ArrayList<Any>,
    val exitInterceptor: ExitInterceptor,
    val webViewClientProvider: () -> WebViewClient,
    val chromeClientProvider: () -> WebChromeClient,
    val pageTracker: PageTracker,
    val entryTrace: WebEntryInfo,
    val traceProperties: () -> JSONObject,
)
