/*
 * Decides how to recover from a failed load using the domain held in DomainState. Failures on
 * other hosts reload the current domain's root. Failures on the current domain ask
 * getAvailableDomain for a replacement inside scope, and a missing URL or domain shows an unknown
 * error. UI reactions and tracking come in as callbacks, so the controller only chooses which one
 * runs.
 */
package app.recovery

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import app.bridge.DomainState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DomainSwitchController(
    val scope: CoroutineScope,
    val domainSwitchEnabled: () -> Boolean?,
    val currentDomain: () -> String?,
    val currentWebView: () -> WebView,
    val getAvailableDomain: suspend () -> String?,
    val logSnapshot: (String, WebView?, String) -> Unit,
    val onLoadFallbackUrl: (String) -> Unit,
    val onShowSwitchLoading: () -> Unit,
    val onShowUnknownError: () -> Unit,
    val onShowNetworkError: () -> Unit,
    val onTrackDomainSwitch: (String) -> Unit,
    val onSwitchToDomainUrl: (String) -> Unit,
) {

    /**
     * Domain switching entry point for load errors.
     */
    fun handleLoadError(errorCode: Int, failingUrl: String?) {
        // This reads DomainState directly, not the currentDomain lambda. A null URL or an empty
        // domain ends in the unknown-error screen.
        val domain = DomainState.currentDomain
        if (failingUrl == null || domain.isEmpty()) {
            logSnapshot("handleLoadErrorUnknown", currentWebView(), "failingUrl=$failingUrl errorCode=$errorCode currentDomain=$domain")
            onShowUnknownError()
            return
        }

        val isCurrent = isCurrentDomain(failingUrl)
        Log.i("handleLoadError", "isCurrentDomain: $isCurrent $domain fallingUrl: $failingUrl errorCode=$errorCode current=${currentWebView().url}")
        logSnapshot("handleLoadError", currentWebView(), "failingUrl=$failingUrl errorCode=$errorCode currentDomain=$domain isCurrentDomain=$isCurrent")

        if (!isCurrent) {
            // A failure on another host, such as a third-party page, only reloads the current
            // domain's root, without any switching.
            onLoadFallbackUrl("https://$domain/")
            return
        }

        // No answer from the provider leaves switching on.
        val domainSwitchEnabledResult = domainSwitchEnabled() ?: true
        if (domainSwitchEnabledResult) {
            // This runs asynchronously, so handleLoadError returns before the new domain is known.
            // The switch-loading UI is shown before the lookup suspends.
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
        val domain = DomainState.currentDomain
        if (url.isNullOrBlank() || domain.isBlank()) return false
        return try {
            val urlHost = Uri.parse(url).host
            val domainHost = Uri.parse("https://$domain").host
            urlHost == domainHost
        } catch (_: Throwable) {
            false
        }
    }

    /** A blank page on the current domain moves to another domain once that domain has failed a health check. */
    fun shouldSwitchDomainForFailedUrl(failedUrl: String): Boolean =
        isCurrentDomain(failedUrl) && (DomainState.counters[DomainState.currentDomain]?.get() ?: 0) > 0

    /**
     * Feeds in a synthetic failure on the current domain's root with code 0, so isCurrentDomain
     * holds. The same switch-or-error decision then runs as for a real failure, or the unknown
     * error when no domain is set.
     */
    fun switchCurrentDomain() {
        handleLoadError(0, "https://${DomainState.currentDomain}/")
    }
}
