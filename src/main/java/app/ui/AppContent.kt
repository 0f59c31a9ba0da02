package app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.bridge.HumanVerificationManager
import app.deviceinfo.FileChooserHandler
import app.deviceinfo.InFlight
import app.deviceinfo.StartupGateContent
import app.deviceinfo.WebEntrySaver
import app.nativeui.NativeScreen
import app.recovery.LocalWebFileChooser
import app.route.RouteResolver
import app.screen.WebPageScreen
import app.startup.MainViewModel
import cafe.adriel.voyager.core.screen.Screen
import com.welvitra.dynamicdisk.MainActivity

/** The app's route resolver: its network error page is the native one. */
class AppRouteResolver : RouteResolver("ScreenMapper") {
    override fun networkErrorScreen(): Screen = NativeScreen(0)
}

/**
 * The app's content: the start gate of [vm] decides between the loading cover, the human
 * verification screen and the screens navigated from [startRoute] (the web page for the entry URL).
 */
@Composable
fun AppContent(startRoute: String, vm: MainViewModel, activity: MainActivity) {
    val uiState by vm.uiState.collectAsState()
    val resolver = remember { AppRouteResolver() }
    // Keyed by startRoute: a new start route is normalized again, and an unchanged one keeps its
    // result across recompositions.
    val entry = remember(startRoute) { resolver.normalizeRoute(startRoute, true) }
    // The entry is recorded for the web page's startup trace (source, route, launch flags).
    LaunchedEffect(entry) {
        // Runs once per entry value; with no intent the launch flags are recorded as 0.
        with(WebEntrySaver(0, "launcher", activity.intent?.flags ?: 0, entry, startRoute)) { execute() }
    }
    // Remembered so the verification state survives recomposition; it starts as pending.
    val pendingVerification = remember { mutableStateOf(true) }
    val verifyExecution = remember { mutableStateOf(InFlight()) }
    val pendingSession = HumanVerificationManager.requestFlow.collectAsState()
    // A new handler is made only when the activity changes.
    val fileChooser = remember(activity) { FileChooserHandler(activity) }
    MaterialTheme {
        CompositionLocalProvider(LocalWebFileChooser provides fileChooser) {
            StartupGateContent(
                uiState.startupGate,
                startRoute,
                resolver,
                WebPageScreen::class.java,
                vm,
                pendingVerification,
                verifyExecution,
                pendingSession,
            )
        }
    }
}
