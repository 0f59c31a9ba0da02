/*
 * Snapshot of the web screen's progress, load state and visibility, plus an optional full-screen
 * custom view.
 */
package app.startup

import android.view.View
import app.state.LoadState

data class WebScreenState(
    val loadingProgress: Float,
    val isProgressVisible: Boolean,
    val loadState: LoadState,
    val isWebContentVisible: Boolean,
    val fullScreenCustomView: View?,
)
