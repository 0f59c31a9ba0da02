package app.recovery

import android.net.Uri
import android.util.Log
import app.bridge.Constants
import app.handlers.CoroutineScope
import app.handlers.UrlAction
import app.handlers.launch
import app.providers.DefaultProviders
import app.screen.PageActionFunction
import app.startup.WebViewCallbackAdapter
import app.tracking.DomainTracker
import app.user.UserTaskLambda
import app.webview.DomainSwitcher

class DomainSwitchController(
    val scope: CoroutineScope,
    val domainSwitchEnabled: DefaultProviders,
    val currentDomain: DefaultProviders,
    val currentWebView: PageActionFunction,
    val getAvailableDomain: UserTaskLambda,
    val logSnapshot: WebViewCallbackAdapter,
    val onLoadFallbackUrl: UrlAction,
    val onShowSwitchLoading: DomainSwitcher,
    val onShowUnknownError: DomainSwitcher,
    val onShowNetworkError: DomainSwitcher,
    val onTrackDomainSwitch: DomainTracker,
    val onSwitchToDomainUrl: UrlAction,
) {

    /**
     * Domain switching entry point for load errors.
     */
    fun handleLoadError(errorCode: Int, failingUrl: String?) {
        val domain = Constants.domain
        if (failingUrl == null || domain.isEmpty()) {
            logSnapshot("handleLoadErrorUnknown", currentWebView.pageModel.webView, "failingUrl=$failingUrl errorCode=$errorCode currentDomain=$domain")
            onShowUnknownError()
            return
        }

        val isCurrent = isCurrentDomain(failingUrl)
        Log.i("handleLoadError", "isCurrentDomain: $isCurrent $domain fallingUrl: $failingUrl errorCode=$errorCode current=${currentWebView.pageModel.webView.url}")
        logSnapshot("handleLoadError", currentWebView.pageModel.webView, "failingUrl=$failingUrl errorCode=$errorCode currentDomain=$domain isCurrentDomain=$isCurrent")

        if (!isCurrent) {
            onLoadFallbackUrl("https://$domain/")
            return
        }

        val domainSwitchEnabledResult = true
        if (domainSwitchEnabledResult) {
            scope.launch {
                Log.i("handleLoadError", "Starting getDomain process")
                onTrackDomainSwitch(domain)
                onShowSwitchLoading()
                
                val newDomain = getAvailableDomain()
                Log.i("handleLoadError", "getDomain result: $newDomain")
                if (newDomain != null) {
                    Log.i("handleLoadError", "Switching to new domain: $newDomain, current: $domain")
                    onSwitchToDomainUrl(newDomain)
                } else {
                    onShowNetworkError()
                }
            }
            return
        }

        onShowNetworkError()
    }

    fun isCurrentDomain(url: String?): Boolean {
        val domain = Constants.domain
        if (url.isNullOrBlank() || domain.isBlank()) return false
        return try {
            val urlHost = Uri.parse(url).host
            val domainHost = Uri.parse("https://$domain").host
            urlHost == domainHost
        } catch (_: Throwable) {
            false
        }
    }
}
