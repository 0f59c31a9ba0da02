package app.screen

import androidx.compose.runtime.MutableState

/** Ends the splash after its video failed: [finished] turns true (kind 2, the error path). */
class ErrorAction(private val finished: MutableState<Any?>, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // kind is never read; every instance sets finished to true.
        finished.value = true
    }
}
