/*
 * Draws the startup screen as stacked layers inside one Surface and Box, where later children draw
 * above earlier ones. A Ready gate hosts the view for the instance. A loading overlay covers it
 * while the gate loads, or while it is ready but verification is still pending. A verification
 * renderer is added when the gate asks for human verification, and another one for any pending
 * verification session. Reading the State values during composition makes a change recompose this
 * content.
 */
package app.deviceinfo

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import app.backhandler.LoadState
import app.bridge.HumanVerificationRequest
import app.startup.MainViewModel
import app.gate.StartupGate
import app.route.RouteResolver
import app.startup.HumanVerification
import app.startup.Ready
import cafe.adriel.voyager.core.screen.Screen

@Composable
internal fun StartupGateContent(gate: StartupGate,
                                  instanceId: String,
                                  routeResolver: RouteResolver,
                                  viewClass: Class<out Screen>,
                                  stateHolder: MainViewModel,
                                  pendingVerification: MutableState<Boolean>,
                                  verifyExecution: MutableState<InFlight>,
                                  pendingSession: State<HumanVerificationRequest?>) {
    Surface {
        Box {
            // Ready gate: host the view for this instance
            if (gate is Ready) {
                // Keyed only on instanceId, so onStartupGateReady runs once per instance id, not
                // again when a new Ready gate arrives with the same id.
                LaunchedEffect(instanceId) {
                    onStartupGateReady(instanceId, gate)
                }
                ViewHost(instanceId, routeResolver, viewClass)
            }

            // Loading state: while the gate is loading, or while ready but still pending
            val needsVerification: Boolean =
                gate == StartupGate.Loading ||
                        (gate is Ready && pendingVerification.value)

            if (needsVerification) {
                // Keyed on instanceId and gate, so the lambda passed to LoadState stays the same
                // object across recompositions and is rebuilt only when either key changes.
                val onLoadingDone = remember(instanceId, gate) {
                    { finishLoading(verifyExecution, instanceId, gate, pendingVerification) }
                }
                LoadState(onLoadingDone)
            }

            // Verification requested by the startup gate
            if (gate is HumanVerification) {
                // A new attempt number discards the previous renderer's remembered state and
                // composes a fresh one.
                key(gate.attempt) {
                    HumanVerificationRenderer(stateHolder::onHumanVerificationToken,
                            stateHolder::onHumanVerificationFailure)
                }
            }

            // Verification session waiting for a result
            val pendingSess = pendingSession.value
            if (pendingSess != null) {
                // Keying by session id gives each session its own renderer state. Remembering the
                // callbacks by session keeps them bound to that request object.
                key(pendingSess.id) {
                    val sessionCb = remember(pendingSess) { pendingSess.tokenCallback() }
                    val failureCb = remember(pendingSess) { pendingSess.failureCallback() }
                    HumanVerificationRenderer(sessionCb, failureCb)
                }
            }
        }
    }
}
