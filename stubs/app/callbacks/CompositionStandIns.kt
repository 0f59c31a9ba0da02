// Stand-in for Compose runtime internals in app.callbacks, as app.callbacks.ActionDispatcher and app.host.DispatchLambda use them: a node collector (ComposeNodeHolder: add, accept) and a value wrapper read through a (S0_2).
package app.callbacks

class ComposeNodeHolder {
    private val items = ArrayList<Any?>()
    fun add(item: Any?) { items.add(item) }
    fun accept(item: Any?) { items.add(item) }
}

interface S0_2 {
    fun a(): Any?
}
