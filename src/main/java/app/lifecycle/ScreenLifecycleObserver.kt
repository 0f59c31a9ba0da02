/*
 * Mirrors a parent lifecycle's start, resume, pause and stop onto the screen's own
 * LifecycleRegistry. On stop, it also saves the screen's saved-state registry into the Bundle it
 * was given.
 */
package app.lifecycle

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class ScreenLifecycleObserver(
    private val screen: ScreenLifecycleOwner,
    private val savedState: Bundle,
) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        screen.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause(owner: LifecycleOwner) {
        screen.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onStart(owner: LifecycleOwner) {
        screen.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop(owner: LifecycleOwner) {
        screen.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Writes into the same Bundle that performCreate got from rememberSaveable, so the saved
        // state is kept with that Bundle.
        screen.savedStateController.performSave(savedState)
    }
}
