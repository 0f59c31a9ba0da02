package app.deviceinfo

/** Build facts of this app. */
object AppInfo {
    const val applicationId = "com.welvitra.come"
    const val versionName = "1.0.0"
    const val versionCode = 1

    fun displayVersionName(): String = "$versionName($versionCode)"
}
