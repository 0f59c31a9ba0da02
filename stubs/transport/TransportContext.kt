// Stand-in for Firebase/Google datatransport runtime internals behind app.events.ActionTask: TransportContext and its builder.
package transport

import com.google.android.datatransport.Priority

class TransportContext(@JvmField val backendName: String?, @JvmField val extras: ByteArray?, @JvmField val priority: Priority?) {
    class Builder {
        var backendName: String? = null
        var extras: ByteArray? = null
        var priority: Priority? = null
        fun setBackendName(name: String?): Builder { backendName = name; return this }
        fun build(): TransportContext = TransportContext(backendName, extras, priority)
    }

    companion object {
        /**
         * Priority stays null here; datatransport's builder() starts it at Priority.DEFAULT.
         */
        @JvmStatic fun builder(): Builder = Builder()
    }
}
