// Stand-in for Compose runtime internals in app.callbacks, as app.callbacks.ActionLambda kinds 0-3 use them: the snapshot-state observer's scope registry (queued reads, invalidations, value-to-scope observations), a read recorder, and the Recomposer's runner state.
package app.callbacks

import scopes.ScopeHandle
import kotlinx.coroutines.flow.MutableStateFlow

class ScopedRead(@JvmField val value: Any?, @JvmField val scope: ScopeHandle)

class ScopeRegistry {
    @JvmField val pendingReads: MutableList<ScopedRead> = ArrayList()
    @JvmField val invalidations: MutableSet<ScopeHandle> = HashSet()
    @JvmField val observations: MutableMap<Any?, Any> = HashMap()
}

interface ReadRecorder {
    fun recordRead(value: Any?)
}

enum class RunnerState { ShutDown, Idle }

class RecomposeRunner {
    @JvmField val stateLock = Any()
    @JvmField var closeCause: Throwable? = null
    @JvmField val stateFlow = MutableStateFlow(RunnerState.Idle)
}
