package app.deviceinfo

import android.os.Build

/** Build facts of this app. */
object AppInfo {
    const val applicationId = "com.welvitra.come"
    const val versionName = "1.0.0"
    const val versionCode = 1

    val os: String get() = "Android ${Build.VERSION.RELEASE}"

    fun displayVersionName(): String = "$versionName($versionCode)"
}
