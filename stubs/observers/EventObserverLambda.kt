// Stand-in for a multi-kind lifecycle observer lambda (resumes/pauses a lifecycle-aware view), as app.callbacks.ActionLambda kind 7 registers it.
package observers

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

class EventObserverLambda(@JvmField val kind: Int, @JvmField val target: Any?) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {}
}
