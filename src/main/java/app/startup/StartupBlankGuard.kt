/*
 * Runs a delayed startup fallback whose behaviour and required host type both depend on caseIndex.
 * generation ties each run to the round it was started for, so a run that outlives its round does
 * nothing.
 */
package app.startup

import android.util.Log
import app.recovery.SilentRebuildController
import kotlinx.coroutines.delay

/** 启动兜底。case 0：等待 2.5s 后放行人机验证启动门；其余：等待 3.5s 后检查空白页，必要时投递静默重建。 */
class StartupBlankGuard(
    private val caseIndex: Int,
    private val generation: Int,
    private val host: Any,
) {

    suspend operator fun invoke() {
        when (caseIndex) {
            0 -> {
                // In this case the host must be a MainViewModel, and any other type throws
                // ClassCastException.
                val vm = host as MainViewModel
                delay(2_500)
                val gate = vm.uiState.value.startupGate
                // A gate only counts if it is still in the same attempt; on a match this code just
                // logs and records the event.
                if (gate is HumanVerification && gate.attempt == generation) {
                    Log.w(
                        "MainViewModel",
                        "human verification guest login startup gate timeout, allow webview first load",
                    )
                    vm.logStartupEvent("human_verification_guest_login_wait_timeout")
                }
            }

            else -> {
                // In every other case the host must be a SilentRebuildController.
                val ctrl = host as SilentRebuildController
                delay(3_500)
                // generation 已失效：本轮兜底直接退出。
                if (generation != ctrl.currentGeneration) {
                    Log.i(
                        "webTrace",
                        "startupBlankGuard cancel reason=invalidated generation=$generation currentGeneration=${ctrl.currentGeneration}",
                    )
                    return
                }
                // When needsRecovery reports true, the guard only logs the controller flags and
                // exits, so nothing is posted.
                if (ctrl.needsRecovery()) {
                    Log.i(
                        "webTrace",
                        "startupBlankGuard cancel started=${ctrl.rendererGone} committed=${ctrl.loadFailed} error=${ctrl.errorOccurred()} autoRecovered=${ctrl.recovered}",
                    )
                    return
                }
                // 投递静默重建任务。
                ctrl.currentWebView().post { ctrl.confirmWhiteScreen(ctrl.currentUrl()) }
            }
        }
    }
}
