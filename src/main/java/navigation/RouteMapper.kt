package navigation

/** Maps a page URL to the in-app route that shows it (the home route carrying the URL). */
interface RouteMapper {
    /**
     * The result is an in-app route for the home screen, not the URL to load.
     */
    fun buildHomeRoute(url: String): String
}
