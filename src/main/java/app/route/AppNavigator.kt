package app.route

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

/** In-app navigation by route: the route is resolved to a screen, which is pushed or replaces the top one. */
class AppNavigator(private val navigator: Navigator, private val resolveScreen: (String) -> Screen) {
    /**
     * Replace swaps the top screen, so back does not return to it. Push keeps it underneath.
     */
    fun navigate(route: String, replace: Boolean) {
        val screen = resolveScreen(route)
        if (replace) navigator.replace(screen) else navigator.push(screen)
    }
}
