/*
 * Turns a verification request into token and failure callbacks. Each callback forwards its string
 * to HumanVerificationManager together with that same request.
 */
package app.deviceinfo

import app.bridge.HumanVerificationManager
import app.bridge.HumanVerificationRequest

fun HumanVerificationRequest.tokenCallback(): (String) -> Unit {
    val session = this
    return { token ->
        HumanVerificationManager.onVerificationToken(session, token)
    }
}
fun HumanVerificationRequest.failureCallback(): (String) -> Unit {
    val session = this
    return { reason ->
        HumanVerificationManager.onVerificationFailure(session, reason)
    }
}
