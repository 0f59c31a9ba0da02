package app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A hosted screen's state: the padding its content keeps clear (system bars). */
class ScreenState(val state: PaddingValues)

/** Hosts [base] inside the padding of [state]. */
@Composable
fun ScreenHost(state: PaddingValues, base: @Composable () -> Unit) {
    /**
     * fillMaxSize comes before padding, so the box covers the screen and only its content is
     * inset.
     */
    Box(modifier = Modifier.fillMaxSize().padding(state)) { base() }
}
