package admin

import android.util.Base64
import java.security.SecureRandom

object AdminTokenGenerator {
    val random = SecureRandom()
    val lock = Any()

    @Volatile
    var tokenValue: String = ""

    @Volatile
    var expiresAtMs: Long = 0L

    /**
     * Nine random bytes encode to exactly 12 unpadded URL-safe Base64 characters, so the token
     * needs no escaping in a query string.
     */
    private const val TOKEN_BYTES = 9
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private const val EXPIRE_MS = 60 * 60 * 1000L

    fun currentToken(): AdminToken {
        val now = System.currentTimeMillis()

        synchronized(lock) {
            // A blank value means no token has been issued yet; the token is reused until expiry,
            // then replaced.
            if (tokenValue.isBlank() || now >= expiresAtMs) {
                val raw = ByteArray(TOKEN_BYTES).also(random::nextBytes)

                tokenValue = Base64.encodeToString(
                    raw,
                    Base64.URL_SAFE or
                            Base64.NO_WRAP or
                            Base64.NO_PADDING
                )

                expiresAtMs = now + EXPIRE_MS
            }

            return AdminToken(
                value = tokenValue,
                expiresAtMs = expiresAtMs
            )
        }
    }

    /**
     * Always replaces the token and restarts the hour, so the previous token stops being the
     * current one.
     */
    fun newToken(): AdminToken {
        val now = System.currentTimeMillis()

        synchronized(lock) {
            val raw = ByteArray(TOKEN_BYTES).also(random::nextBytes)

            tokenValue = Base64.encodeToString(
                raw,
                Base64.URL_SAFE or
                        Base64.NO_WRAP or
                        Base64.NO_PADDING
            )

            expiresAtMs = now + EXPIRE_MS

            return AdminToken(
                value = tokenValue,
                expiresAtMs = expiresAtMs
            )
        }
    }

}
