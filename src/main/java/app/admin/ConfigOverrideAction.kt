/*
 * Validates and applies either an entry URL override or a domain override for the admin server,
 * then logs the change and asks WebReloadBus for a reload at the new address. Input comes through
 * AdminHttpServer.readParam. Invalid input fails requireNotNull, and withAdminToken answers the
 * resulting IllegalArgumentException with 400. The domain branch also updates the current domain
 * and the domain list in DomainState.
 */
package app.admin

import admin.LogBuffer
import admin.PrefWriteCoroutine
import android.net.Uri
import app.bridge.DomainState
import app.bridge.WebReloadBus
import app.stores.AppStores
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Action 0 applies the entry URL override, any other value applies the domain override.
class ConfigOverrideAction(
    val server: AdminHttpServer,
    val request: IHTTPSession,
    val action: Int
) : () -> Response {
    override fun invoke(): Response {
        return when (action) {
            0 -> {
                val entryUrl = server.readParam(request, "entryUrl").trim()
                // A bare host gets an https scheme before it is validated.
                val normalized = if (entryUrl.isNotBlank()) {
                    val candidate = if (entryUrl.contains("://")) entryUrl else "https://$entryUrl"
                    val uri = Uri.parse(candidate)
                    val scheme = uri.scheme?.lowercase(Locale.ROOT)
                    val host = uri.host
                    candidate.takeIf { (scheme == "http" || scheme == "https") && !host.isNullOrBlank() }
                } else {
                    null
                }
                requireNotNull(normalized) { "Entry URL must start with http:// or https://" }
                // runBlocking holds the request thread until this call returns, so it completes
                // before the log entry and the reload request below.
                runBlocking { PrefWriteCoroutine(normalized, null, 1)() }
                LogBuffer.info("AdminPanel", "entry url override set to $normalized")
                WebReloadBus.requestReload("admin_entry_url_override", normalized)
                server.router.buildSuccessResponse(mapOf("entryUrl" to normalized))
            }

            else -> {
                val domain = server.readParam(request, "domain")
                val normalized = AppStores.normalizeHost(domain)
                requireNotNull(normalized) { "Domain must be a valid host" }
                runBlocking { PrefWriteCoroutine(normalized, null, 0)() }
                LogBuffer.info("AdminPanel", "domain override set to $normalized")
                // normalizeHost runs again on the already normalized value, and DomainState
                // changes only when the result is non-null.
                val host = AppStores.normalizeHost(normalized)
                if (host != null) {
                    DomainState.currentDomain = host
                    // The new host is put first and duplicates are dropped; take(10) keeps it and
                    // the nine after it.
                    DomainState.domains = (listOf(host) + DomainState.domains).distinct().take(10)
                    // An existing counter for the host is reset to zero; a host without a counter
                    // is left as is.
                    DomainState.counters[host]?.set(0)
                    LogBuffer.info("DomainManager", "Debug domain override applied: $host")
                    // This call is launched on DomainState.scope and not awaited, so the response
                    // can be sent before it finishes.
                    DomainState.scope.launch { PrefWriteCoroutine(host, null, 5)() }
                }
                WebReloadBus.requestReload("admin_domain_override", "https://$normalized")
                server.router.buildSuccessResponse(mapOf("domain" to normalized))
            }
        }
    }
}
