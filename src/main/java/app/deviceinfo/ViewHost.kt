package app.deviceinfo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import app.route.AppNavigator
import app.route.LocalAppNavigator
import app.route.LocalRouteResolver
import app.route.NavigationReadyLogger
import app.route.RouteResolver
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope

/**
 * Hosts the app's screens: a Voyager navigator starting from the screen [routeResolver] resolves
 * for [instanceId] (the start route), with the app navigator and the resolver provided to them.
 * [viewClass] is the screen class the start is meant to reach; reaching it is logged.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun ViewHost(instanceId: String, routeResolver: RouteResolver, viewClass: Class<out Screen>) {
    // Resolved once per instanceId. Navigator reads its start screen only when it is first
    // created.
    val startScreen = remember(instanceId) { routeResolver.resolveScreen(instanceId) }
    Navigator(startScreen) { navigator ->
        val appNavigator = remember(navigator) { AppNavigator(navigator, routeResolver::resolveScreen) }
        // Keyed on the navigator, so the start screen is logged once per navigator.
        LaunchedEffect(navigator, NavigationReadyLogger(instanceId, startScreen, null, 1) as suspend CoroutineScope.() -> Unit)
        val top = navigator.lastItem
        // Logged only when the top screen is an instance of viewClass. Keying on top logs each new
        // top of that class once.
        if (viewClass.isInstance(top)) {
            LaunchedEffect(top, NavigationReadyLogger(instanceId, top, null, 0) as suspend CoroutineScope.() -> Unit)
        }
        // Screens inside read the navigator and resolver from these locals. Outside this provider
        // they fall back to their defaults.
        CompositionLocalProvider(LocalAppNavigator provides appNavigator, LocalRouteResolver provides routeResolver) {
            CurrentScreen()
        }
    }
}
