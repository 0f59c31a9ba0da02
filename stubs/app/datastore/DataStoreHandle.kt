// Stand-in for AndroidX DataStore internals as app.host.DispatchLambda kind 19 uses them: the storage connection (Handle), its lazy holder, and the update channel a failure is posted to.
package app.datastore

import app.lazyinit.UninitializedValue

open class Handle {
    open fun close() {}
}

class LazyHandle {
    @JvmField var cachedValue: Any? = UninitializedValue
    val value: Any?
        get() {
            if (cachedValue === UninitializedValue) cachedValue = Handle()
            return cachedValue
        }
}

class UpdateChannel {
    @JvmField var last: DataState? = null
    fun post(state: DataState) { last = state }
}
