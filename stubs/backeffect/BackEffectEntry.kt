// Stand-in for androidx.activity-compose BackHandler internals (the back callback and its registration), as app.callbacks.ActionLambda kind 9 uses them.
package backeffect

class BackCallback {
    @JvmField val cancellables: MutableList<Any?> = ArrayList()
}

class BackEffectEntry(@JvmField val callback: BackCallback, @JvmField val registration: Any?)
