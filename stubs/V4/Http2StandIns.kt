// Stand-in for OkHttp's HTTP/2 internals, as app.callbacks.ActionDispatcher kinds 3-5 use them: Http2Connection (q_2: d listener, i name, I writer, D peer settings, e streams, v task queue), Http2Stream (y_2), ErrorCode (b_2), ReaderRunnable (p_2) and Settings (C_2).
package V4

enum class b_2 { PROTOCOL_ERROR }

open class y_2 {
    @JvmField var q: Long = 0L
    open fun c(code: b_2, cause: java.io.IOException?) {}
}

class C_2 {
    private val values = IntArray(10)
    private var set = 0
    fun b(other: C_2) {
        for (i in 0 until 10) if (other.set and (1 shl i) != 0) { values[i] = other.values[i]; set = set or (1 shl i) }
    }
    fun a(): Int = if (set and (1 shl 7) != 0) values[7] else 65535
}

interface Listener {
    fun b(stream: y_2)
    fun a(connection: q_2, settings: C_2)
}

class Writer {
    /**
     * Sends nothing; OkHttp's writer applies and acknowledges the settings.
     */
    fun a(settings: C_2) {}
}

class q_2(@JvmField val d: Listener, @JvmField val i: String) {
    @JvmField val I = Writer()
    @JvmField var D = C_2()
    @JvmField val e: MutableMap<Int, y_2> = LinkedHashMap()
    @JvmField val v: Any? = null
    fun a(connectionCode: b_2, streamCode: b_2, cause: java.io.IOException?) {}
}

class p_2(@JvmField val e: q_2)
