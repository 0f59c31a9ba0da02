package app.deviceauth

import android.util.Base64
import app.stores.AppStores
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * The device's EC P-256 key pair, generated once and kept in the secure store (PKCS#8 private,
 * X.509 public, base64) so it survives a restart.
 */
class DeviceKeyPairProvider {
    /**
     * Renaming either key leaves the stored pair unread, so a new pair is generated.
     */
    private val privateKeyName = "come_device_auth_key_v1_private"
    private val publicKeyName = "come_device_auth_key_v1_public"

    @Volatile
    private var cached: KeyPair? = null

    /**
     * Synchronized, so two first callers can't each generate and store a different pair.
     */
    @Synchronized
    fun getKeyPair(): KeyPair {
        cached?.let { return it }
        // Generates only when nothing loadable is stored. A new pair is stored before it is
        // cached.
        val pair = loadKeyPair() ?: KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"))
            generateKeyPair()
        }.also {
            // NO_WRAP must match the decode in loadKeyPair, or stored keys stop loading.
            AppStores.secureStore.putString(privateKeyName, Base64.encodeToString(it.private.encoded, Base64.NO_WRAP))
            AppStores.secureStore.putString(publicKeyName, Base64.encodeToString(it.public.encoded, Base64.NO_WRAP))
        }
        cached = pair
        return pair
    }

    /** Drops the pair, so the next getKeyPair generates a new one. */
    @Synchronized
    fun deleteKeyPair() {
        cached = null
        AppStores.secureStore.remove(privateKeyName)
        AppStores.secureStore.remove(publicKeyName)
    }

    // A missing or unreadable stored pair counts as absent.
    private fun loadKeyPair(): KeyPair? = runCatching {
        // This return null leaves loadKeyPair itself, not just runCatching, when either half is
        // missing.
        val privateText = AppStores.secureStore.getString(privateKeyName, null) ?: return null
        val publicText = AppStores.secureStore.getString(publicKeyName, null) ?: return null
        val factory = KeyFactory.getInstance("EC")
        KeyPair(
            factory.generatePublic(X509EncodedKeySpec(Base64.decode(publicText, Base64.NO_WRAP))),
            factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateText, Base64.NO_WRAP))),
        )
    }.getOrNull()
}
