package admin

/**
 * A snapshot of the token and its expiry, read together under the generator's lock so the pair
 * stays consistent.
 */
data class AdminToken(
    val value: String,
    val expiresAtMs: Long
)
