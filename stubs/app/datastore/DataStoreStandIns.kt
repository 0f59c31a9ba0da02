// Stand-in for AndroidX DataStore's internal state classes (UnInitialized/Data/ReadException/Final) and DataStoreImpl as app.session.ActionDispatcher (and app.host.DispatchLambda: updates, handle) uses them.
package app.datastore

abstract class DataState

class Initial(@JvmField val cause: Throwable? = null) : DataState()

class Empty : DataState()

class Loading : DataState()

class Success(@JvmField val hashCode: Int, @JvmField val version: Int, @JvmField val value: Any?) : DataState()

class Failure(@JvmField val cause: Throwable) : DataState()

class StateHolder(@Volatile @JvmField var state: DataState = Initial()) {
    fun current(): DataState = state
}

open class DataStoreSession(@JvmField val stateHolder: StateHolder = StateHolder()) {
    /** Re-reads the stored data; nothing to read here. */
    open suspend fun readState(requireLock: Boolean) {}

    @JvmField val version = VersionState()

    /** The in-memory cache whose version counter a write advances. */
    fun openSession(): VersionScope = VersionScope(version)

    /** The cache-update channel a write posts its new data to. */
    @JvmField val events = kotlinx.coroutines.channels.Channel<DataState>(kotlinx.coroutines.channels.Channel.UNLIMITED)

    /** app.host.DispatchLambda kind 19: the update channel and the lazily opened storage connection. */
    @JvmField val updates = UpdateChannel()
    @JvmField val handle = LazyHandle()
}
