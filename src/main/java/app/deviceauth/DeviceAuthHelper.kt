/*
 * Keeps device-auth state in AppStores.secureStore under fixed string keys, in two groups. The
 * session group holds the id, key and expiry, plus the device id, install id and public key it was
 * stored for. The registration group holds a device id, install id and public key. storeSession
 * and storeRegistration write the groups. loadSession rebuilds a DeviceSession only when every
 * session field is present and sessionMatches confirms the stored identity equals the caller's.
 * clearSession, clearRegistered and clearAuthState remove the keys, and syncDeviceId calls
 * clearAuthState when an earlier stored device id differs.
 */
package app.deviceauth

import app.deviceauth2.DeviceSession
import app.stores.AppStores
import java.util.UUID

internal object DeviceAuthHelper {
	private const val KEY_DEVICE_ID = "device_auth_device_id"
	private const val KEY_SESSION_KEY = "device_auth_session_key"
	private const val KEY_SESSION_ID = "device_auth_session_id"
	private const val KEY_EXPIRES_AT = "device_auth_expires_at"
	private const val KEY_INSTALL_ID = "device_auth_install_id"
	private const val KEY_PUBLIC_KEY = "device_auth_public_key"
	/**
	 * These three session keys record the identity a session was stored for, so loadSession can
	 * reject a session belonging to another device, install or public key.
	 */
	private const val KEY_SESSION_DEVICE_ID = "device_auth_session_device_id"
	private const val KEY_SESSION_INSTALL_ID = "device_auth_session_install_id"
	private const val KEY_SESSION_PUBLIC_KEY = "device_auth_session_public_key"
	private const val KEY_REGISTERED_DEVICE_ID = "device_auth_registered_device_id"
	private const val KEY_REGISTERED_INSTALL_ID = "device_auth_registered_install_id"

	// Drops the stored device id; if it differed from the current one, all auth state is cleared.
	suspend fun syncDeviceId(deviceId: String) {
		// A blank stored value counts as absent, so it never triggers a clear.
		val previousDeviceId = AppStores.secureStore.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
		AppStores.secureStore.remove(KEY_DEVICE_ID)
		if (previousDeviceId == null || previousDeviceId == deviceId) return
		clearAuthState()
	}

	fun loadSession(deviceId: String, installId: String, publicKey: String): DeviceSession? {
		val sessionId = AppStores.secureStore.getString(KEY_SESSION_ID, null).orEmpty()
		val sessionKey = AppStores.secureStore.getString(KEY_SESSION_KEY, null).orEmpty()
		// A missing or non-numeric expiry becomes 0L (for example "abc" gives 0L), which fails the
		// expiresAt > 0L check below; only positivity is tested, not comparison with the current
		// time.
		val expiresAt = AppStores.secureStore.getString(KEY_EXPIRES_AT, null).orEmpty().toLongOrNull() ?: 0L
		return if (
			sessionId.isNotBlank() &&
			sessionKey.isNotBlank() &&
			expiresAt > 0L &&
			sessionMatches(deviceId, installId, publicKey)
		) {
			DeviceSession(
				deviceId = deviceId,
				installId = installId,
				sessionId = sessionId,
				sessionKey = sessionKey,
				expiresAtMillis = expiresAt,
			)
		} else {
			null
		}
	}

	suspend fun storeSession(session: DeviceSession, publicKey: String) {
		AppStores.secureStore.putString(KEY_SESSION_DEVICE_ID, session.deviceId)
		AppStores.secureStore.putString(KEY_SESSION_INSTALL_ID, session.installId)
		AppStores.secureStore.putString(KEY_SESSION_PUBLIC_KEY, publicKey)
		AppStores.secureStore.putString(KEY_SESSION_ID, session.sessionId)
		AppStores.secureStore.putString(KEY_SESSION_KEY, session.sessionKey)
		// The expiry is written as a decimal string; loadSession reads it back with toLongOrNull.
		AppStores.secureStore.putString(KEY_EXPIRES_AT, session.expiresAtMillis.toString())
	}

	suspend fun storeRegistration(deviceId: String, installId: String, publicKey: String) {
		AppStores.secureStore.putString(KEY_REGISTERED_DEVICE_ID, deviceId)
		AppStores.secureStore.putString(KEY_REGISTERED_INSTALL_ID, installId)
		AppStores.secureStore.putString(KEY_PUBLIC_KEY, publicKey)
	}

	suspend fun clearSession() {
		AppStores.secureStore.remove(KEY_SESSION_DEVICE_ID)
		AppStores.secureStore.remove(KEY_SESSION_INSTALL_ID)
		AppStores.secureStore.remove(KEY_SESSION_PUBLIC_KEY)
		AppStores.secureStore.remove(KEY_SESSION_ID)
		AppStores.secureStore.remove(KEY_SESSION_KEY)
		AppStores.secureStore.remove(KEY_EXPIRES_AT)
	}

	suspend fun clearRegistered() {
		AppStores.secureStore.remove(KEY_REGISTERED_DEVICE_ID)
		AppStores.secureStore.remove(KEY_REGISTERED_INSTALL_ID)
		AppStores.secureStore.remove(KEY_PUBLIC_KEY)
	}

	suspend fun clearAuthState() {
		clearSession()
		clearRegistered()
	}

	// Returns the stored install id, or a fresh random one (not persisted here).
	fun getOrCreateInstallId(): String {
		val existing = AppStores.secureStore.getString(KEY_INSTALL_ID, null)
		if (!existing.isNullOrBlank()) return existing
		// If no install id is stored, each call returns a different UUID, so the caller must keep
		// the value for it to stay stable.
		return UUID.randomUUID().toString()
	}

	fun sessionMatches(deviceId: String, installId: String, publicKey: String): Boolean {
		val sessionDeviceId = AppStores.secureStore.getString(KEY_SESSION_DEVICE_ID, null)
		val sessionInstallId = AppStores.secureStore.getString(KEY_SESSION_INSTALL_ID, null)
		val sessionPublicKey = AppStores.secureStore.getString(KEY_SESSION_PUBLIC_KEY, null)
		// The stored values are nullable and the parameters are not, so any missing session key
		// makes its comparison false and the whole match false.
		return sessionDeviceId == deviceId && sessionInstallId == installId && sessionPublicKey == publicKey
	}
}
