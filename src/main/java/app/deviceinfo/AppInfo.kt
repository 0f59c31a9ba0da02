package app.deviceinfo

import android.os.Build

/** The app part of the /risk/collect payload; the companion holds the build facts of this app. */
data class AppInfo(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long?,
    val installSource: String?,
    val signature: List<String>,
) {
    companion object {
        const val applicationId = "com.welvitra.come"
        const val versionName = "1.0.0"
        const val versionCode = 1

        /**
         * Read on every access, not stored.
         */
        val os: String get() = "Android ${Build.VERSION.RELEASE}"

        /**
         * E.g. "1.0.0(1)" with the values above.
         */
        fun displayVersionName(): String = "$versionName($versionCode)"
    }
}
