package app.share

import android.content.Context
import android.content.pm.PackageManager

/** The apps the page shares to. */
object ShareTargets {
    /**
     * Order is preference: the first installed package wins, and the first entry is also the
     * fallback.
     */
    private val telegramPackages = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
    )

    /** The installed Telegram client's package, or the official one when none is installed. */
    fun resolvePackage(context: Context): String = telegramPackages.firstOrNull {
        try {
            // Throws NameNotFoundException for a package that is absent or not visible to this
            // app.
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            // Such a package counts as not installed, and the next one is tried.
            false
        }
    } ?: telegramPackages[0]
}
