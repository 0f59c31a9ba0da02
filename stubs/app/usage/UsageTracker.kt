// Stand-in for a library's daily usage counter over DataStore preferences (day key and count key), as app.host.DispatchLambda kind 24 uses it.
package app.usage

import app.prefs.PreferenceKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class UsageTracker {
    open fun dayKey(timeMs: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timeMs))

    companion object {
        @JvmField val countKey = PreferenceKey<Long>("count")
    }
}
