package app.deviceauth2

/** The identity a device registers with: prefixed device id, install id and base64 X.509 public key. */
data class DeviceRegistration(
    val deviceId: String,
    val installId: String,
    val publicKey: String,
)
