package app.user

import android.util.Log
import app.stores.AppStores
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds tokens and login state in memory; saveAccessToken also writes to persistent storage.
 */
object AccessTokenStore {
    var accessToken: String? = null
    var refreshToken: String? = null

    var isTokenEmpty: Boolean? = null

    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    var authState: AuthState = AuthState.Unknown

    // Saves the access token and marks the user as logged out when it is empty
    suspend fun saveAccessToken(token: String) {
        Log.d("webCheck", "saveAccessToken: length=${token.length}")
        val tokenEmpty = token.isEmpty()
        isTokenEmpty = tokenEmpty
        // The logout flag and its flow update in the background, so callers may briefly read stale
        // preferences after this returns.
        scope.launch {
            val store = AppStores.store
            val prefs = store.prefs
            val editor = prefs.edit()
            editor.putBoolean("UserStore_isLogout", tokenEmpty)
            editor.apply()
            // When no flow is registered yet, one is seeded from preferences, then overwritten
            // with the new value.
            val flow = store.flows.getOrPut("UserStore_isLogout") {
                MutableStateFlow(prefs.getBoolean("UserStore_isLogout", false))
            }
            @Suppress("UNCHECKED_CAST")
            (flow as MutableStateFlow<Boolean>).value = tokenEmpty
        }
        accessToken = token
        // The in-memory token is set before the secure-store write, so readers see it even if
        // persisting lags.
        AppStores.secureStore.putString("access_token", token)
    }

    /** Keeps the refresh ("fresh") token the page hands over; FreshTokenSaver also stores it. */
    fun saveRefreshTokenResult(token: String) {
        refreshToken = token
    }

    fun getFreshToken(): String? = refreshToken ?: AppStores.secureStore.getString("fresh_token", null)

    /** 1 when logged in, 0 when the saved access token is empty, null before any was saved. */
    fun getAuthState(): Int? = isTokenEmpty?.let { if (it) 0 else 1 }
}
