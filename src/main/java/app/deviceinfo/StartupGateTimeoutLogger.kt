/*
 * Waits out a timeout for a startup gate that was not Ready. It then reports an analytics event if
 * the view model's gate is still not Ready.
 */
package app.deviceinfo

import app.bridge.Analytics
import app.startup.MainViewModel
import app.gate.StartupGate
import app.startup.Ready
import kotlinx.coroutines.delay
import org.json.JSONObject

class StartupGateTimeoutLogger(
    private val gate: StartupGate,
    private val timeoutMs: Long,
    private val stateHolder: MainViewModel) {
    suspend fun run() {
        // A gate that is already Ready needs no watch, so run returns at once without delaying.
        if (gate is Ready ) return
        delay(timeoutMs)
        // Reads the live gate after the delay, because the gate passed to the constructor is
        // fixed.
        val currentGate = stateHolder.uiState.value.startupGate
        if (currentGate is Ready ) return //兜底超时检查，如果超过超时时间，手动上报超时
        val params = JSONObject().apply {
            // Reports the class of the gate captured at construction, not the class of the current
            // one.
            put("startup_gate", gate::class.java.simpleName)
            put("timeout_ms", timeoutMs)
        }
        Analytics.track("startup_gate_waiting", params)
    }
}
