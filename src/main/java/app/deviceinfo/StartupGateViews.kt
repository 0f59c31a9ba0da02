package app.deviceinfo

import androidx.compose.runtime.MutableState
import app.bridge.Analytics
import app.gate.StartupGate
import app.startup.Ready
import org.json.JSONObject

/** The loading cover's last finish: for which start and under which gate. */
data class InFlight(val instanceId: String? = null, val gate: String? = null)

/** The start content saw its gate turn Ready. */
internal suspend fun onStartupGateReady(instanceId: String, gate: Ready) {
    /**
     * One event per composed instance, tagged with the reason the gate became Ready.
     */
    Analytics.track("startup_gate_ready_composed", JSONObject().put("instance_id", instanceId).put("reason", gate.reason))
}

/** The loading cover has shown its time: it stays only while the gate is still Loading. */
internal fun finishLoading(
    verifyExecution: MutableState<InFlight>,
    instanceId: String,
    gate: StartupGate,
    pendingVerification: MutableState<Boolean>,
) {
    // Records the gate's class simple name, for example "Loading" for StartupGate.Loading.
    verifyExecution.value = InFlight(instanceId, gate::class.java.simpleName)
    // While the gate is still Loading, the cover stays, because the Loading check alone keeps it
    // up.
    pendingVerification.value = false
}
