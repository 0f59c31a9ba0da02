package app.route

import app.bridge.DomainState
import app.nativeui.NativeScreen
import app.screen.WebPageScreen
import app.stores.AppStores
import app.ui.AppRouteResolver
import cn.thinkingdata.analytics.TDAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class RouteResolverTest {
    private val resolver = AppRouteResolver()
    /**
     * Read on each use, so it follows the current domain at call time.
     */
    private val base get() = "https://${DomainState.currentDomain}"
    private fun home(url: String) = "/home?url=" + URLEncoder.encode(url, "UTF-8")
    private fun target(route: String?, allowNative: Boolean = true) = resolver.normalizeRoute(route, allowNative).targetUrl

    @Test
    fun routesNormalizeAsTheResolverDescribes() {
        // A null route resolves to the host's home, marked changed with reason "empty_route".
        assertEquals(RouteResolution(true, "", home(base), base, "empty_route"), resolver.normalizeRoute(null, true))
        // Encoded routes are decoded first.
        assertEquals("https://other.example/p?a=1", target("https%3A%2F%2Fother.example%2Fp%3Fa%3D1"))
        assertEquals("$base/games?id=2", target("%2Fgames%3Fid%3D2"))
        // Relative routes join the host: a path or query as it stands, anything else by its last segment.
        assertEquals("$base/promo?x=1", target("/promo?x=1"))
        assertEquals("$base/?tab=3", target("?tab=3"))
        // A bare relative path keeps only its last segment: "a/b/page" becomes "/page".
        assertEquals("$base/page", target("a/b/page"))
        // Native routes pass only when allowed; changed tells whether the raw text was the route itself.
        assertEquals(RouteResolution(false, "/networkError", "/networkError", "", "native_route"), resolver.normalizeRoute("/networkError", true))
        assertEquals(RouteResolution(true, "/splash?x=1", "/splash", "", "native_route"), resolver.normalizeRoute("/splash?x=1", true))
        // With native routes not allowed, a native path is treated as a web path on the host.
        assertEquals("$base/splash", target("/splash", allowNative = false))
        // A full URL is the target; the normalized route wraps it.
        val full = resolver.normalizeRoute("https://x.example/a", true)
        assertEquals(RouteResolution(true, "https://x.example/a", home("https://x.example/a"), "https://x.example/a", "web_route"), full)
        // Normalizing a normalized route gives the same route back.
        assertEquals(home("https://x.example/a"), resolver.normalizeRoute(full.normalizedRoute, true).normalizedRoute)
        // /home takes its url (relative ones join the host), else the entry-URL override, else the host.
        assertEquals("$base/p", target("/home?url=%2Fp"))
        assertEquals(base, target("/home"))
        // The override is trimmed before use.
        AppStores.store.putString("debug_admin_entry_url_override", " https://entry.example/ ")
        assertEquals("https://entry.example/", target("/home"))
        // An explicit url wins over the override.
        assertEquals("https://x.example/", target(home("https://x.example/")))
    }

    @Test
    fun screensFollowTheNormalizedPathAndOnlyChangedRoutesAreTracked() {
        TDAnalytics.events.clear()
        assertEquals(2, (resolver.resolveScreen("/splash") as NativeScreen).kind)
        assertEquals(0, (resolver.resolveScreen("/networkError") as NativeScreen).kind)
        // Native screens send no tracking event.
        assertTrue(TDAnalytics.events.isEmpty())
        assertTrue(resolver.resolveScreen("/promo") is WebPageScreen)
        assertEquals("$base/promo", TDAnalytics.events.single().second.getString("target_url"))
    }
}
