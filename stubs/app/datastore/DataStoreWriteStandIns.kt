// Stand-in for AndroidX DataStore's write-side internals (the write scope, the cached version counter, the serializer write) as app.startup.StartupInitAction.counterRequest uses them.
package app.datastore

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class SessionScope(
    @JvmField val closed: AtomicBoolean = AtomicBoolean(false),
    @JvmField val context: CoroutineContext = EmptyCoroutineContext,
)

class VersionState(@JvmField val counter: Any = AtomicInteger(0))

class VersionScope(@JvmField val state: VersionState)

/** The serializer's write of [data]; nothing is written here. */
suspend fun runSessionWrite(scope: SessionScope, data: Any?) {}
