package app.route

import androidx.compose.runtime.staticCompositionLocalOf
import app.providers.DefaultProviders
import navigation.RouteMapper

/** The in-app navigator of the screen being shown; AppContent provides it. */
val LocalAppNavigator = staticCompositionLocalOf { DefaultProviders(8).invoke() as AppNavigator }

/** The route resolver (route mapper) of the screen being shown; AppContent provides it. */
val LocalRouteResolver = staticCompositionLocalOf { DefaultProviders(9).invoke() as RouteMapper }
