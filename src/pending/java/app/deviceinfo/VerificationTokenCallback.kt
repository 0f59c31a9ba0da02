package app.deviceinfo

import app.bridge.HumanVerificationManager

/**
 * The session is captured now, so the callback reports to this session even after a newer one
 * starts.
 */
fun HumanVerificationManager.VerificationSession.tokenCallback(): (String) -> Unit {
    val session = this
    return { token ->
        HumanVerificationManager.onVerificationToken(session, token)
    }
}
/**
 * As with tokenCallback, the reason is routed to the captured session.
 */
fun HumanVerificationManager.VerificationSession.failureCallback(): (String) -> Unit {
    val session = this
    return { reason ->
        HumanVerificationManager.onVerificationFailure(session, reason)
    }
}
