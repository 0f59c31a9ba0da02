/*
 * Screen state that pairs a loading flag with the current startup gate.
 */
package app.startup

import app.gate.StartupGate

internal data class UiState(
    val loading: Boolean,
    val startupGate: StartupGate,
)
