/*
 * Startup gate state that records the current verification attempt and why.
 */
package app.startup

import app.gate.StartupGate

internal data class HumanVerification(
    val attempt: Int,
    val reason: String,
) : StartupGate(19)
