/*
 * Runs one startup step chosen by caseIndex and returns its result as Any, so callers must cast
 * it.
 */
package app.startup

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class StartupGateTimeout(private val caseIndex: Int, private val viewModel: MainViewModel) {

    suspend operator fun invoke(scope: CoroutineScope): Any = when (caseIndex) {
        0 -> viewModel.awaitStartupGate()
        1 -> {
            delay(2_500)
            // This case only logs and records the timeout, and leaves the gate unchanged.
            if (viewModel.uiState.value.startupGate is GuestLoginWaiting) {
                Log.w("MainViewModel", "guest login startup gate timeout, allow webview first load")
                viewModel.logStartupEvent("guest_login_wait_timeout")
            }
            Unit
        }

        2 -> viewModel.resumeStartup(5)
        3 -> viewModel.awaitHumanVerificationGate()
        4 -> viewModel.awaitGuestLoginWaitGate()
        else -> viewModel.awaitGuestLoginGate()
    }
}
