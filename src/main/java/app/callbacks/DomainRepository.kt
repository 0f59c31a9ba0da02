package app.callbacks

import android.net.Uri
import app.bridge.DomainState
import app.user.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.util.UUID

object DomainRepository {
    /** A key of its own for each screen instance, whatever its arguments. */
    fun uniqueKey(screen: Any): String = "${screen.javaClass.name}#${UUID.randomUUID()}"

    /**
     * The first domain, of the backend's domain config and then the known pool, other than the
     * current one whose /health answers 200 (on the backend's scheme); it becomes the current
     * domain. Null when none does.
     */
    suspend fun nextHealthyDomain(): String? = withContext(Dispatchers.IO) {
        // Read once at the start, so a domain change during the checks doesn't alter which domain
        // is skipped.
        val failed = DomainState.currentDomain
        val base = ApiConfig.baseUrl()
        // The health checks use the backend's scheme, or https when the base URL has none.
        val scheme = Uri.parse(base).scheme ?: "https"
        // Any failure reading the config leaves just the known pool.
        val configured = runCatching {
            val body = get("$base/hall/domain/v1/config") ?: return@runCatching emptyList()
            val list = JSONObject(body).getJSONObject("data").getJSONArray("domains")
            List(list.length()) { list.getString(it) }
        }.getOrDefault(emptyList())
        // Config domains are tried first. The checks run one at a time and stop at the first
        // healthy domain.
        val next = (configured + DomainState.domainPool).distinct()
            .firstOrNull { it != failed && get("$scheme://$it/health") != null }
        if (next != null) {
            // The chosen domain leads, then the config domains, then the old pool.
            DomainState.domains = (listOf(next) + configured + DomainState.domains).distinct()
            DomainState.currentDomain = next
        }
        next
    }

    /** The body of a GET that answers 200, else null. */
    private fun get(url: String): String? = runCatching {
        // use closes the response even when the status is not 200.
        ApiConfig.client.newCall(Request.Builder().url(url).build()).execute().use { if (it.code == 200) it.body.string() else null }
    }.getOrNull()
}
