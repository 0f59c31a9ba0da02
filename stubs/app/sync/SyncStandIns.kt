// Stand-in for kotlinx-coroutines' Mutex internals (the lock and its owner token), as app.host.DispatchLambda kind 6 releases it.
package app.sync

class SyncToken

open class SyncLock {
    /**
     * Does nothing here; kotlinx Mutex.unlock throws when the mutex is not locked.
     */
    open fun release(owner: Any?) {}
}
