/*
 * Load state variant that carries only a failure message.
 */
package app.startup

import app.state.LoadState

internal data class Error(val message: String) : LoadState()
