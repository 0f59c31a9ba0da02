// Stand-in for a multi-kind library lambda (saved-state supplier / attach callback) named LazyProvider; only its constructor and invoke.
package app.host

class LazyProvider(@JvmField val kind: Int, @JvmField val target: Any) : kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): Any? = null
}
