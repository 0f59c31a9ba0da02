/*
 * Carries out the admin actions that take no request input. These are reset of debug overrides
 * (0), logs (1), reload (2), token refresh (3) and, for any other number, a status report.
 * AdminHttpServer creates one per request and runs it inside withAdminToken, so each branch runs
 * only for a valid token. Every branch returns a success response built by the server's router.
 * The reset and reload branches also ask WebReloadBus for a reload with an entry URL.
 */
package app.admin

import admin.AdminTokenGenerator
import admin.LogBuffer
import app.bridge.DomainState
import app.bridge.WebReloadBus
import app.deviceinfo.AppInfo
import app.session.SessionBootstrap
import app.stores.AppStores
import fi.iki.elonen.NanoHTTPD.Response
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DebugAdminAction(
    val server: AdminHttpServer,
    val action: Int
) : () -> Response {
    override fun invoke(): Response {
        return when (action) {
            0 -> {
                // This bootstrap call is awaited through runBlocking. The call launched on
                // DomainState.scope below is not awaited, so the response may go out before it
                // finishes.
                runBlocking { SessionBootstrap(2, null, 2)() }
                LogBuffer.info("AdminPanel", "debug overrides cleared")
                DomainState.currentDomain = "sample-site.example"
                // The default is removed before it is prepended, so it appears once; take(10)
                // keeps it and the nine after it.
                DomainState.domains = (listOf("sample-site.example") + DomainState.domains.filter { it != "sample-site.example" })
                    .distinct()
                    .take(10)
                LogBuffer.info("DomainManager", "Debug domain override cleared, current=${DomainState.currentDomain}")
                DomainState.scope.launch { SessionBootstrap(2, null, 4)() }
                val entryUrl = "https://${DomainState.currentDomain}"
                WebReloadBus.requestReload("admin_reset", entryUrl)
                server.router.buildSuccessResponse(mapOf("entryUrl" to entryUrl))
            }

            1 -> {
                // The buffer is copied under LogBuffer.lock, so writes from other threads cannot
                // change the returned list while it is serialized.
                val adminLogs = synchronized(LogBuffer.lock) {
                    LogBuffer.buffer.toList()
                }
                // 300 already lies within 50..1000, so lineCount stays 300.
                val lineCount = 300.coerceIn(50, 1000)
                // Reads the tail of this process's logcat; failures are reported as a single line.
                val logcat = runCatching {
                    // -d dumps the log and exits, -t keeps only the last lineCount lines, and
                    // --pid keeps only this process's lines.
                    val process = Runtime.getRuntime().exec(
                        arrayOf("logcat", "-d", "-t", lineCount.toString(), "--pid", android.os.Process.myPid().toString())
                    )
                    val lines = process.inputStream.bufferedReader(Charsets.UTF_8).readLines()
                    val errors = process.errorStream.bufferedReader(Charsets.UTF_8).readText()
                    // waitFor runs after both streams have been read to the end, so it returns
                    // once logcat has exited.
                    process.waitFor()
                    // Empty output with error text yields one explanatory line. Empty output with
                    // no error text yields an empty list.
                    if (lines.isEmpty()) {
                        if (errors.isNotBlank()) listOf("logcat unavailable: $errors") else emptyList()
                    } else {
                        lines
                    }
                }.getOrElse { error ->
                    listOf("logcat unavailable: ${error.javaClass.simpleName}: ${error.message}")
                }
                server.router.buildSuccessResponse(
                    mapOf(
                        "admin" to adminLogs,
                        "logcat" to logcat
                    )
                )
            }

            2 -> {
                val refreshUrl = AppStores.store.getString("debug_admin_entry_url_override", null)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: "https://${DomainState.currentDomain}"
                WebReloadBus.requestReload("admin_manual_reload", refreshUrl)
                server.router.buildSuccessResponse(mapOf("entryUrl" to refreshUrl))
            }

            3 -> {
                // Refresh runs inside withAdminToken, so a new token is issued only to a caller
                // that holds a valid current one.
                val token = AdminTokenGenerator.newToken()
                LogBuffer.info("HttpServer", "admin token refreshed expiresAt=${token.expiresAtMs}")
                server.router.buildSuccessResponse(mapOf("token" to token.value, "expiresAtMs" to token.expiresAtMs))
            }

            else -> {
                val preferenceStore = AppStores.store
                val entryUrlOverride = preferenceStore.getString("debug_admin_entry_url_override", null)?.trim()?.takeIf { it.isNotBlank() }
                val currentDomain = DomainState.currentDomain
                val defaultEntryUrl = "https://$currentDomain"
                // An unset or blank domain override is reported as an empty string rather than
                // left out.
                val domainOverride = preferenceStore.getString("debug_admin_domain_override", null)?.trim()?.takeIf { it.isNotBlank() }.orEmpty()
                // env, channel, siteCode, debug and adminAllowed are fixed values.
                // productionRelease compares "qa" with "prod" and is always false. entryUrl shows
                // the override when one is set, and otherwise the default built from the current
                // domain.
                server.router.buildSuccessResponse(
                    mapOf(
                        "applicationId" to AppInfo.applicationId,
                        "versionName" to AppInfo.versionName,
                        "displayVersionName" to AppInfo.displayVersionName(),
                        "versionCode" to AppInfo.versionCode,
                        "env" to "qa",
                        "channel" to "normal",
                        "siteCode" to "sample-site",
                        "debug" to false,
                        "adminAllowed" to true,
                        "productionRelease" to "qa".equals("prod", ignoreCase = false),
                        "currentDomain" to currentDomain,
                        "domainOverride" to domainOverride,
                        "entryUrl" to (entryUrlOverride ?: defaultEntryUrl),
                        "entryUrlOverride" to entryUrlOverride.orEmpty(),
                        "tokenExpiresAtMs" to AdminTokenGenerator.expiresAtMs
                    )
                )
            }
        }
    }
}
