package app.device

import android.content.Context
import android.provider.Settings
import java.util.UUID

/** Reads the device's ANDROID_ID. */
object AndroidIdSource {
    /** The current ANDROID_ID, or a random 32-hex id when the system has none. */
    fun snapshotAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().replace("-", "")
}
