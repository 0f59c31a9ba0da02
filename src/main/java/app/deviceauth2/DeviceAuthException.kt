package app.deviceauth2

/** A device auth failure: reason is a short code for reports, detail a message for logs. */
class DeviceAuthException(
    val reason: String,
    val detail: String,
) : Exception(detail)
