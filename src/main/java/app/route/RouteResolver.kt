/*
 * Turns incoming route strings into a splash screen, a network-error screen, a web page screen or
 * a fallback native screen. resolveScreen normalizes with native routes allowed and logs the
 * result. It sends native_route_resolved only when the route changed, always sends
 * screen_mapper_resolved, and then picks the screen from the normalized path. Web targets are
 * wrapped as a /home route whose url query holds the encoded target, built against https plus the
 * current domain.
 */
package app.route

import android.net.Uri
import android.util.Log
import app.bridge.Analytics
import app.bridge.DomainState
import app.nativeui.NativeScreen
import app.screen.WebPageScreen
import app.stores.AppStores
import cafe.adriel.voyager.core.screen.Screen
import cn.thinkingdata.analytics.TDAnalytics
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import navigation.RouteMapper

/**
 * native 路由归一化与页面解析。
 *
 * 子类通过 [networkErrorScreen] 提供 native 网络错误页。
 */
abstract class RouteResolver(val logTag: String) : RouteMapper {
    /**
     * This is computed once at construction from the domain at that moment, so later domain
     * changes do not update it.
     */
    var homeRoute: String = toHomeRoute(getBaseUrl())

    fun toHomeRoute(baseUrl: String): String {
        return "/home?url=${URLEncoder.encode(baseUrl,"UTF-8")}"
    }

    override fun buildHomeRoute(url: String): String = toHomeRoute(url)

    abstract fun networkErrorScreen(): Screen

    fun resolveScreen(route: String): Screen {
        val resolution = normalizeRoute(route, true)
        Log.d(
            logTag,
            "getScreen raw=$route normalized=${resolution.normalizedRoute} reason=${resolution.reason} url=${
                Uri.parse(resolution.normalizedRoute).getQueryParameter(
                    "url"
                )
            } path=${Uri.parse(resolution.normalizedRoute).path}"
        )
        if (resolution.changed) {
            // Exceptions from TDAnalytics are caught and logged, so resolution goes on. The
            // Analytics call below sits outside this try.
            try {
                TDAnalytics.track(
                    "native_route_resolved",
                    JSONObject().apply {
                        put("raw_route", resolution.rawRoute)
                        put("normalized_route", resolution.normalizedRoute)
                        put("target_url", resolution.targetUrl)
                        put("reason", resolution.reason)
                        put("changed", resolution.changed)
                    }
                )
                TDAnalytics.flush()
            } catch (e: Exception) {
                Log.e(logTag, "track route resolution failed", e)
            }
        }
        val screenUri = Uri.parse(resolution.normalizedRoute)
        Analytics.track(
            "screen_mapper_resolved",
            JSONObject().apply {
                put("raw_route", resolution.rawRoute)
                put("normalized_route", resolution.normalizedRoute)
                put("target_url", resolution.targetUrl)
                put("route_reason", resolution.reason)
                put("route_changed", resolution.changed)
                put("screen_path", screenUri.path.orEmpty())
            }
        )
        // A null path or any path not listed here yields NativeScreen(1).
        return when (screenUri.path) {
            "/splash" -> NativeScreen(2)
            "/networkError" -> networkErrorScreen()
            "/home" -> {
                Log.d(logTag, "url ${resolution.targetUrl}")
                WebPageScreen(resolution.targetUrl)
            }

            else -> NativeScreen(1)
        }
    }

    /**
     * 归一化传入路由，返回最终 native 路由。
     *
     * - 以 %2F / http%3A / https%3A 开头时先 URL 解码
     * - 空路由 → homeRoute
     * - 原生页 /networkError、/splash 原样放行（仅 allowNative=true）
     * - 非 http(s):// 开头的 url：
     *   - /home：取 query url（以 "/" 开头时拼到 host）/ 取 debug_admin_entry_url_override 覆盖 / 否则 host
     *   - 以 "/" 或 "?" 开头：按 path + query 拼到 host
     *   - 其它：取最后一个路径段拼到 host
     * - 最终包成 /home?url= 路由
     */
    fun normalizeRoute(route: String?, allowNative: Boolean): RouteResolution {
        // Null or whitespace-only input becomes an empty string.
        val raw = route?.trim().orEmpty()
        // 仅解码以这些编码前缀开头的路由。
        val decoded = if (
            raw.startsWith("%2F", ignoreCase = true) ||
            raw.startsWith("http%3A", ignoreCase = true) ||
            raw.startsWith("https%3A", ignoreCase = true)
        ) {
            // A malformed escape falls back to the raw string instead of throwing.
            runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
        } else {
            raw
        }

        // The empty check uses raw. Because the home route is never empty, changed is always true
        // here.
        if (raw.isEmpty()) {
            val baseUrl = getBaseUrl()
            val normalized = toHomeRoute(baseUrl)
            return RouteResolution(normalized != raw, raw, normalized, baseUrl, "empty_route")
        }
        val uri = Uri.parse(decoded)
        val path = uri.path.orEmpty()

        // native-only 路由直接放行
        if (allowNative && path == "/networkError") {
            // changed is false only when raw is exactly /networkError. For example,
            // /networkError?x=1 still returns bare /networkError with changed true.
            return RouteResolution(raw != "/networkError", raw, "/networkError", "", "native_route")
        }
        if (allowNative && path == "/splash") {
            return RouteResolution(raw != "/splash", raw, "/splash", "", "native_route")
        }

        val urlFromQueryOrAlternate = if (decoded.startsWith("http://") || decoded.startsWith("https://")) {
            decoded
        } else if (path == "/home") {
            val queryUrl = runCatching {
                // A relative query url such as /a is prefixed with the base URL, while an absolute
                // one is kept. Query parsing failures yield null.
                uri.getQueryParameter("url")?.let { if (it.startsWith("/")) getBaseUrl() + it else it }
            }.getOrNull()
            when {
                !queryUrl.isNullOrBlank() -> queryUrl
                else -> {
                    // When url is missing or blank, a non-blank trimmed override from AppStores
                    // takes precedence over the base URL.
                    val alternateAdminUrl = AppStores.store.getString("debug_admin_entry_url_override", null)?.trim()
                    if (!alternateAdminUrl.isNullOrBlank()) alternateAdminUrl else getBaseUrl()
                }
            }
        } else {
            if (decoded.startsWith("/") || decoded.startsWith("?")) {
                toRouteUrl(decoded)
            } else {
                // Other inputs keep only their last path segment, so foo/bar/baz becomes the base
                // URL plus /baz.
                toRouteUrl("/" + decoded.substringAfterLast("/"))
            }
        }

        // An already-normalized route such as /home?url=https%3A%2F%2Fexample.com decodes and
        // re-encodes to the same string, so changed is false.
        val normalized = toHomeRoute(urlFromQueryOrAlternate)
        return RouteResolution(
            changed = normalized != raw,
            rawRoute = raw,
            normalizedRoute = normalized,
            targetUrl = urlFromQueryOrAlternate,
            reason = "web_route",
        )
    }

    companion object {
        /**
         * The current domain is read on every call, so results follow domain switches.
         */
        fun getBaseUrl() = "https://${DomainState.currentDomain}"

        /** /path 或相对路径 → 绝对 URL（拼到 host） */
        fun toRouteUrl(origin: String): String {
            val domain = getBaseUrl()
            return when {
                origin.startsWith("?") -> "${domain}/${origin}"
                origin.startsWith("/") -> "${domain}${origin}"
                else -> "${domain}/${origin.substringAfterLast("/")}"
            }
        }
    }
}
