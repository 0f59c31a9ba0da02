/*
 * Describes one verification round; callbacks are matched on id, and scene and reason describe the
 * round.
 */
package app.bridge

data class HumanVerificationRequest(
    val id: Long,
    val scene: String,
    val reason: String,
)
