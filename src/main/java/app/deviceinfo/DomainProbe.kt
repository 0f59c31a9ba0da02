/*
 * Runs one analytics or network check on a domain string, chosen by probeKind, and returns a value
 * whose type depends on that kind. Kind 0 logs an analytics event and returns Unit. Kind 1 checks
 * DomainState path matches, updates a per-domain failure counter and returns a Boolean. Kind 2
 * tries a TCP connect to port 443. Kind 3 resolves the name to an address string. Any other kind
 * requests /health over HTTPS and returns a status string. Callers must cast the Any result to the
 * type their kind yields.
 */
package app.deviceinfo

import android.util.Log
import app.bridge.Analytics
import app.bridge.DomainState
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

internal class DomainProbe(
    private val domain: String,
    private val probeKind: Int
) {
    suspend fun probe(): Any {
        when (probeKind) {
            0 -> Analytics.event(
                "compose_content_entered",
                JSONObject().put("start_route", domain)
            )

            1 -> {
                // The root path is only checked when the /health match is false, because || stops
                // at the first true operand.
                val healthy = DomainState.matchesPath(domain, "/health", true) ||
                    DomainState.matchesPath(domain, "/", false)
                if (healthy) {
                    // A healthy result resets the counter only if one already exists; no entry is
                    // created here.
                    DomainState.counters[domain]?.set(0)
                } else {
                    Log.i("DomainManager", "Reported bad domain $domain health check failed")
                    // Each failure creates the counter at 0 if it is missing, then adds one, so a
                    // first failure leaves it at 1.
                    DomainState.counters.getOrPut(domain) { AtomicInteger(0) }.incrementAndGet()
                }
                return healthy
            }

            2 -> try {
                Socket().use {
                    // The connect waits at most 2000 ms; a timeout, refusal or unresolved host
                    // throws and yields false.
                    it.connect(InetSocketAddress(domain, 443), 2000)
                    return true
                }
            } catch (_: Exception) {
                return false
            }

            3 -> return try {
                // The result is the textual address, an empty string if hostAddress is null, or
                // dns_failed on any lookup exception.
                InetAddress.getByName(domain)?.hostAddress ?: ""
            } catch (_: Exception) {
                "dns_failed"
            }

            else -> {
                // Stays fail when opening or reading throws, because the empty catch leaves it
                // unchanged.
                var status = "fail"
                var connection: HttpURLConnection? = null
                try {
                    connection =
                        URL("https://$domain/health").openConnection() as HttpURLConnection
                    connection.connectTimeout = 3000
                    connection.readTimeout = 3000
                    val statusCode = connection.responseCode
                    // Only 200 and 403 keep their bare code; for example, 503 becomes error_503.
                    status = when (statusCode) {
                        200 -> "200"
                        403 -> "403"
                        else -> "error_$statusCode"
                    }
                } catch (_: Exception) {
                } finally {
                    connection?.disconnect()
                }
                return status
            }
        }
        return Unit
    }
}
