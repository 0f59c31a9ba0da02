/*
 * Startup gate state marking startup as ready, with a reason.
 */
package app.startup

import app.gate.StartupGate

data class Ready(val reason: String) : StartupGate(19)
