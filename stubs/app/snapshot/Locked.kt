// Stand-in for Compose runtime's SnapshotStateObserver internals (the observed-scope map under its lock and the current observation), as app.host.DispatchLambda kind 8 records reads into it.
package app.snapshot

import app.collection.IndexMap

class Observation(@JvmField val scope: Any?, @JvmField val token: Int) {
    @JvmField var reads: IndexMap? = null
    @JvmField val readsByScope = IndexMap()
    /**
     * Records nothing here, unlike Compose, which records the read for its scope.
     */
    fun record(value: Any?, token: Int, scope: Any, reads: IndexMap) {}
}

class Locked {
    @JvmField val lock = Any()
    @JvmField var current: Observation? = null
}
