package app.route

/** A route as the resolver normalized it: the native route, the web page's URL and why. */
data class RouteResolution(
    val changed: Boolean,
    val rawRoute: String,
    val normalizedRoute: String,
    val targetUrl: String,
    val reason: String,
)
