/*
 * Routes each emitted value by kind to one of five handlers: store it in a holder and throw a
 * signal, unwrap a data state to a downstream collector, re-read a session's state, push a
 * progress float to controls, or apply store events to a batch. The target is cast per kind, so
 * kind and target type must match.
 */
package app.session

import app.coroutines.SuspendSignal
import app.datastore.DataState
import app.datastore.DataStoreSession
import app.datastore.Empty
import app.datastore.Failure
import app.datastore.Initial
import app.datastore.Loading
import app.datastore.Success
import app.store.CacheCleared
import app.store.Collection2
import app.store.EntryAdded
import app.store.EntryRemoved
import app.store.ItemAdded
import app.store.ItemRemoved
import app.store.PageAdded
import app.store.PageRemoved
import app.store.StoreEvent
import app.ui.ControlsHost
import app.util.ImpossibleStateException
import app.util.ValueHolder
import kotlinx.coroutines.flow.FlowCollector

/**
 * Any kind other than 0 to 3 takes the store-event branch.
 */
class ActionDispatcher(val kind: Int, val target: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                (target as ValueHolder).value = value
                // The value is already kept in the holder when this signal ends the emit.
                throw SuspendSignal(this)
            }
            1 -> {
                val result = value as DataState
                if (result is Failure) throw result.cause
                if (result is Success) {
                    (target as FlowCollector<Any?>).emit(result.value)
                    // Returning skips the state checks below, so only Success reaches the
                    // downstream collector.
                    return
                }
                if (result is Initial || result is Empty || result is Loading) throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                throw ImpossibleStateException()
            }
            2 -> {
                val session = target as DataStoreSession
                // The state is read again only once it has left Initial.
                if (session.stateHolder.current() !is Initial) session.readState(true)
            }
            3 -> {
                // Any Number is accepted; an Int 1, for example, becomes 1.0f.
                val progress = (value as Number).toFloat()
                (target as ControlsHost).progressState.update(progress)
            }
            else -> {
                val event = value as StoreEvent
                val batch = target as Collection2
                // Added events are stored whole, while removals pass only event.origin.
                when (event) {
                    is PageAdded -> batch.add(event)
                    is PageRemoved -> batch.remove(event.origin)
                    is ItemAdded -> batch.add(event)
                    is ItemRemoved -> batch.remove(event.origin)
                    is EntryAdded -> batch.add(event)
                    is EntryRemoved -> batch.remove(event.origin)
                    is CacheCleared -> batch.remove(event.origin)
                }
            }
        }
    }
}
