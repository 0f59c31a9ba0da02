package admin

import java.text.SimpleDateFormat
import java.util.Locale

object LogBuffer {
    val lock = Any()
    val buffer = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe: append formats under the lock.
     */
    val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun info(tag: String, message: String) {
        append("I", tag, message)
        android.util.Log.i(tag, message)
    }

    /**
     * Lines are capped at 300; once full, each append evicts the oldest line first.
     */
    fun append(level: String, tag: String, message: String) {
        synchronized(lock) {
            val line = "${timeFormat.format(java.util.Date())} $level/$tag: $message"
            buffer.addLast(line)
            // Keep only the most recent 300 lines
            while (buffer.size > 300) {
                buffer.removeFirst()
            }
        }
    }

}
