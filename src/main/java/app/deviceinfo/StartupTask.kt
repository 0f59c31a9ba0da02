/*
 * Runs one startup step chosen by stepKind and returns a value specific to that step. Steps 0, 1
 * and 4 return Unit after recording analytics or doing nothing. Step 2 returns fetched config
 * text. Step 3 returns a connectivity status string. Any other kind returns the calling thread's
 * Choreographer.
 */
package app.deviceinfo

import android.view.Choreographer
import app.bridge.Analytics
import app.bridge.DomainState
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal class StartupTask(
    private val stepKind: Int
) {
    suspend fun run(): Any? {
        when (stepKind) {
            0 -> {
                Analytics.mark("main_view_model_ready")
            }

            1 -> Analytics.event(
                "splash_composed",
                JSONObject()
                    .put("timeout_ms", 7000L)
                    .put("max_render_fps", 30)
            )

            // The current domain is tried first; a null or blank result falls through to the
            // second fetch, whose result may itself be null.
            2 -> return DomainState.fetchConfig("https://${DomainState.currentDomain}/backup1afjk/funwin3-in-test.json")
                ?.takeIf { it.isNotBlank() }
                ?: run {
                    // An empty override URL falls back to the built-in mirror
                    val overrideUrl = "".trim()
                    DomainState.fetchConfig(
                        if (overrideUrl.isEmpty()) "https://web-cdn-end.config-mirror.example/prod/funwin3-in-test.json"
                        else overrideUrl
                    )
                }

            3 -> {
                // Stays timeout when connecting or reading throws, for example after either 3000
                // ms limit passes.
                var status = "timeout"
                var connection: HttpURLConnection? = null
                try {
                    connection =
                        URL("http://clients3.google.com/generate_204").openConnection() as HttpURLConnection
                    connection.connectTimeout = 3000
                    connection.readTimeout = 3000
                    // Redirects are not followed, so a redirect is reported as its own 3xx code
                    // rather than the final page's status.
                    connection.instanceFollowRedirects = false
                    val responseCode = connection.responseCode
                    status = when {
                        responseCode == 204 -> "204"
                        // Every 3xx code is reported as 302; for example, 301 and 307 both give
                        // "302".
                        responseCode in 300..399 -> "302"
                        else -> "error_${connection.responseCode}"
                    }
                } catch (_: Exception) {
                } finally {
                    connection?.disconnect()
                }
                return status
            }

            4 -> {
            }

            else -> {
                // Choreographer.getInstance is per thread, so the instance returned belongs to the
                // thread that calls run.
                return Choreographer.getInstance()
            }
        }
        return Unit
    }
}
