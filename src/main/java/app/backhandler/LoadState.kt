@file:JvmName("LoadState")

package app.backhandler

import android.os.SystemClock
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import app.bridge.SplashSettings
import app.deviceinfo.StartupTask
import app.host.DispatchLambda
import kotlinx.coroutines.delay

/** How long the splash shows at least before it reports done. */
const val SPLASH_MIN_MS = 800L

/** The start's loading cover (splash): shown while the start is loading; [onDone] once it has shown its time. */
@Composable
fun LoadState(onDone: () -> Unit) {
    // Keeps the newest onDone, so the effect that starts once still calls the latest callback
    // after recomposition.
    val done = rememberUpdatedState(onDone)
    val preview = LocalInspectionMode.current
    val background = MaterialTheme.colorScheme.background
    val dark = isSystemInDarkTheme()
    DisposableEffect(Unit) {
        // Only the RGB bits of the background go in, and its alpha goes separately as a float.
        // E.g. opaque white 0xFFFFFFFF gives rgb 0xFFFFFF and alpha 1.0.
        val settings = SplashSettings("compose", preview, background.toArgb() and 0xFFFFFF, background.alpha, dark)
        // Keyed on Unit, so this runs once per entry into composition, and the returned result is
        // its dispose step.
        DispatchLambda(12, settings).invoke(this) as DisposableEffectResult
    }
    // Runs once: the startup task, then a wait of at least SPLASH_MIN_MS, then onDone. Leaving
    // composition first cancels it before onDone.
    LaunchedEffect(Unit) {
        StartupTask(1).run()
        delay(SPLASH_MIN_MS)
        done.value()
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Come", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(24.dp))
            Text("Loading…")
        }
    }
}

/** The splash reports its state: [value] goes to [status], the time of the report to [reportedAt], then [then] runs. */
fun reportState(status: MutableState<Any?>, reportedAt: MutableState<Any?>, value: String, then: () -> Unit) {
    // The status is set before the time, and then runs last, so it sees both.
    status.value = value
    reportedAt.value = SystemClock.elapsedRealtime()
    then()
}
