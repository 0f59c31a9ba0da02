package app.recovery

import android.os.SystemClock

/** A connection state the page reported: [reason], in force until [expiresAt] (elapsed realtime) or for good when null. */
data class ConnectionState(val fromWeb: Boolean, val reason: String?, val expiresAt: Long?)

/** Holds the page-reported connection state; an expired state reads as the default. */
class ConnectionStateHolder {
    /**
     * Starts as not reported by the page, with no reason.
     */
    var state: ConnectionState = ConnectionState(false, null, null)

    fun defaultStatus(): Map<String, Any?> = mapOf("fromWeb" to false, "reason" to null)

    fun currentStatus(): Map<String, Any?> {
        val current = state
        val expiresAt = current.expiresAt
        // Elapsed realtime does not follow wall-clock changes. The check is inclusive: with
        // expiresAt 5000, a read at 5000 already returns the default.
        if (!current.fromWeb || (expiresAt != null && SystemClock.elapsedRealtime() >= expiresAt)) return defaultStatus()
        return mapOf("fromWeb" to true, "reason" to current.reason)
    }
}
