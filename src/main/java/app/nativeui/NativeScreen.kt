package app.nativeui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.backhandler.LoadState
import app.route.LocalAppNavigator
import app.route.LocalRouteResolver
import app.route.RouteResolver
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey

/** The app's native pages: 0 the network error page, 2 the splash, any other kind the fallback page. */
class NativeScreen(val kind: Int) : Screen {
    /**
     * Each instance gets its own key, so two NativeScreens of the same kind are separate stack
     * entries.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.current
        val resolver = LocalRouteResolver.current
        // Each page leaves for the home route in place of itself.
        val home = { navigator.navigate(resolver.buildHomeRoute(RouteResolver.getBaseUrl()), true) }
        // Every branch ends in home. For kind 2, LoadState calls home when its loading finishes.
        when (kind) {
            2 -> LoadState(home)
            // Retry does no retry of its own: like Home, it only navigates to the home route.
            0 -> Message("Network error", "Check your connection and try again.", "Retry", home)
            else -> Message("Page not found", "This page is not available.", "Home", home)
        }
    }

    @Composable
    private fun Message(title: String, text: String, action: String, onAction: () -> Unit) {
        // The page fills the screen on the theme background. Title, text and button are centred
        // both ways.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(text)
                Spacer(Modifier.height(16.dp))
                // onAction is the same home navigation for both message pages.
                Button(onClick = onAction) { Text(action) }
            }
        }
    }
}
