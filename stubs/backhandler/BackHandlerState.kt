// Stand-in for androidx.activity-compose BackHandler internals (the composition's back registry or dispatcher owner), as app.callbacks.ActionLambda kind 9 uses them.
package backhandler

class Dispatcher(@JvmField val registry: Any?)

interface DispatcherOwner {
    fun dispatcher(): Dispatcher
}

class BackHandlerState(@JvmField val registry: Any?, @JvmField val dispatcherOwner: DispatcherOwner?)
