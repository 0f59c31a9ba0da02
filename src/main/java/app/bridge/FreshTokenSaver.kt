/*
 * Stores tokens handed over by the bridge. A fresh token goes both to AccessTokenStore and to the
 * secure store under "fresh_token", while an access token goes only to AccessTokenStore.
 */
package app.bridge

import android.util.Log
import app.stores.AppStores
import app.user.AccessTokenStore

@Suppress("unused")
object FreshTokenSaver {
    private const val TAG = "webCheck"

    suspend fun saveFreshToken(token: String) {
        Log.d(TAG, "saveFreshToken")
        AccessTokenStore.saveRefreshTokenResult(token)
        AppStores.secureStore.putString("fresh_token", token)
    }

    suspend fun saveAccessToken(token: String) {
        AccessTokenStore.saveAccessToken(token)
    }
}
