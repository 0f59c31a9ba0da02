/*
 * Captures a one-time snapshot of the WebView entry context when constructed. It records the
 * WebView provider version, the time since process start, the entry details kept in AppStores, and
 * whether this launch looks like a recovery. startLoad persists the top URL in a coroutine, so a
 * later instance can read it as lastTopUrl.
 */
package app.recovery

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.webkit.WebViewCompat
import app.stores.AppStores
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.welvitra.come.BaseApplication
import java.lang.reflect.InvocationTargetException

class WebEntryInfo(context: Context, val initialUrl: String) {
    /**
     * Prefers WebViewCompat's package. Failing that, it asks WebViewUpdateService by reflection
     * for the package name and looks it up. Any reflection or lookup failure, or a null
     * versionName, gives "unknown".
     */
    val webViewVersion: String = (
        WebViewCompat.getCurrentWebViewPackage(context)
            ?: try {
                val pkgName = Class.forName("android.webkit.WebViewUpdateService")
                    .getMethod("getCurrentWebViewPackageName")
                    .invoke(null) as String?
                pkgName?.let {
                    try {
                        context.packageManager.getPackageInfo(it, 0)
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    }
                }
            } catch (e: ClassNotFoundException) {
                null
            } catch (e: IllegalAccessException) {
                null
            } catch (e: InvocationTargetException) {
                null
            } catch (e: NoSuchMethodException) {
                null
            }
        )?.versionName ?: "unknown"

    val msSinceAppStart: Long = SystemClock.elapsedRealtime() - BaseApplication.processStartedAt
    val entrySource: String = AppStores.store.getString("web_entry_source", "unknown") ?: "unknown"
    val entryRoute: String? = AppStores.store.getString("web_entry_route", "")
    val entryRawRoute: String? = AppStores.store.getString("web_entry_raw_route", "")
    val entryRouteReason: String? = AppStores.store.getString("web_entry_route_reason", "")
    val entryFlags: Int = AppStores.store.prefs.getInt("web_entry_flags", 0)
    val lastTopUrl: String? = AppStores.store.getString("web_last_top_url", null)
    /**
     * The stamp is stored as an elapsedRealtime string, and an unparsable value gives null. A
     * stamp larger than the current clock gives a negative age, which does not count as recent.
     */
    val msSinceRendererGone: Long? = AppStores.store.getString("web_last_renderer_gone_at", null)?.toLongOrNull()?.let {
        SystemClock.elapsedRealtime() - it
    }
    val recentRendererGone: Boolean = msSinceRendererGone?.let { it in 0..RECENT_RENDERER_GONE_MS } ?: false
    /**
     * A renderer loss within 120 s counts as recovery. So does a launch within 20 s of process
     * start whose source is not "normal" or that has a stored top URL. For example, 5000 ms after
     * start with source "normal" and lastTopUrl set gives true, while 25000 ms with no recent loss
     * gives false.
     */
    val isRecoveryLaunch: Boolean = recentRendererGone || (
        msSinceAppStart in 0..RECOVERY_LAUNCH_WINDOW_MS &&
            (entrySource != "normal" || !lastTopUrl.isNullOrEmpty())
        )

    companion object {
        private const val RECENT_RENDERER_GONE_MS = 120_000L
        private const val RECOVERY_LAUNCH_WINDOW_MS = 20_000L

        // Null or empty URLs are not written, so the previous stored top URL is kept.
        fun startLoad(scope: CoroutineScope, topUrl: String?) {
            if (!topUrl.isNullOrEmpty()) {
                scope.launch { AppStores.store.putString("web_last_top_url", topUrl) }
            }
        }
    }
}
