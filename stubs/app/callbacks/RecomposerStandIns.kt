// Stand-in for Compose runtime internals in app.callbacks, as app.host.DispatchLambda kinds 2, 3 and 14 use them: the Recomposer's lock/runner/state, its completion lambda (RuntimeLambda), the snapshot-flow single-subscription manager, runtime assertions, and MutableState (MutableValueHolder).
package app.callbacks

import app.collection.LockedMap
import kotlinx.coroutines.Job

enum class RecomposerState { ShutDown, ShuttingDown, Idle }

class StateCell(@Volatile @JvmField var value: RecomposerState) {
    fun updateState(expected: RecomposerState?, next: RecomposerState) { if (expected == null || value == expected) value = next }
}

class Recomposer {
    @JvmField val lock = Any()
    @JvmField var runner: Job? = null
    @JvmField val stateFlow = StateCell(RecomposerState.Idle)
    @JvmField var pending: Any? = null
    @JvmField var failCancellation: Throwable? = null
}

class RuntimeLambda(@JvmField val kind: Int, @JvmField val owner: Any?, @JvmField val cause: Throwable?) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {}
}

class SingleSubscriptionManager {
    @JvmField var subscription: Any? = null
    @JvmField var workingWatchSet: LockedMap? = null
    @JvmField var workingSoleWatchedObject: Any? = null
}

object Assertions {
    @JvmStatic fun fail(message: String): Nothing = throw IllegalStateException(message)
}

