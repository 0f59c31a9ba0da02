package app.ui

import android.database.ContentObserver
import kotlinx.coroutines.channels.Channel

/** Signals [channel] each time the watched setting (the animator duration scale) changes. */
class AnimationScaleObserver(private val channel: Channel<Unit>) : ContentObserver(null) {
    /**
     * The observer has no Handler, so this runs on a binder thread; trySend never blocks it.
     */
    override fun onChange(selfChange: Boolean) {
        channel.trySend(Unit)
    }
}
