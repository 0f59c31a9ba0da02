/*
 * Hashes the payload's UTF-8 bytes with SHA-256, signs them with the private key and returns the
 * DER signature as single-line Base64.
 */
package app.deviceauth2

import android.util.Base64
import java.security.Signature

/**
 * Signs a payload using the device private key (ECDSA SHA256).
 */
class PayloadSigner(private val payload: String) {

    fun sign(): String {
        // The key pair is fetched from the provider on every call.
        val pair = DeviceAuthManager.keyPairProvider.getKeyPair()
        val privateKey = pair.private
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey)
        signature.update(payload.toByteArray(Charsets.UTF_8))
        val sig = signature.sign()
        return Base64.encodeToString(sig, Base64.NO_WRAP)
    }
}
