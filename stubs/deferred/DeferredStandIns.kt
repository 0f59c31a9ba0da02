// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Firebase components' Deferred/Lazy providers.
package deferred

interface LazySource {
    fun resolve(): Any
}

open class LazyValue(@JvmField val value: Any?) {
    open fun resolve(): Any? = value
}
