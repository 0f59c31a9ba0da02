package app.screen

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import app.startup.WebScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * The web page: the model's current WebView (a new one after each rebuild), the progress bar while
 * a load runs, a full-screen custom view above both, and back handled by BackPressAction.
 */
@Composable
fun WebPageContainer(model: WebScreenModel) {
    val context = LocalContext.current
    val navigator = LocalNavigator.currentOrThrow
    val stateHolder = model.uiState.collectAsState()
    // A rebuild bumps this count. The key below then discards the old AndroidView and attaches the
    // model's current WebView.
    val rebuildCount by model.rebuildCountFlow.collectAsState()
    // Remembered, so the last press time survives recomposition but is reset when the page leaves
    // composition.
    val lastBackPress = remember { mutableLongStateOf(0L) }
    // A new BackPressAction is built on each press, so it reads the state current at that press.
    BackHandler { BackPressAction(model, navigator, stateHolder, context, lastBackPress)() }
    val state = stateHolder.value
    Box(Modifier.fillMaxSize()) {
        key(rebuildCount) {
            // resumeTimers acts on all WebViews in the process, not just this one.
            AndroidView(
                factory = {
                    // A WebView leaves its old parent before it is attached here.
                    (model.webView.parent as? ViewGroup)?.removeView(model.webView)
                    model.webView.resumeTimers()
                    model.webView.onResume()
                    model.webView
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Drawn after the WebView, so the bar lies over the top of the page.
        if (state.isProgressVisible) {
            LinearProgressIndicator(
                progress = { state.loadingProgress },
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            )
        }
        val customView = state.fullScreenCustomView
        // Drawn last, so the full-screen custom view covers both the page and the progress bar.
        if (customView != null) {
            AndroidView(factory = { customView }, modifier = Modifier.fillMaxSize())
        }
    }
}

/** The second back press within 2000 ms of the first finishes the activity; the first shows a hint. */
fun confirmExit(context: Context, lastPress: MutableState<Long>) {
    val now = System.currentTimeMillis()
    // Presses at 10_000 and 11_500 are 1500 ms apart, which finishes the activity. At 12_000 the
    // gap is exactly 2000, so that press only shows the hint again.
    if (now - lastPress.value < 2000L) {
        (context as? Activity)?.finish()
    } else {
        // Only a press that does not finish the activity moves the window start.
        lastPress.value = now
        Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
    }
}
