// Stand-in for AndroidX lifecycle's LifecycleRegistry internals as x_2; only the constructor R.SavedStateOwner calls and a = addObserver (app.task.TaskRunnable).
package androidx.lifecycle

class x_2(@JvmField val provider: Any, @JvmField val enforceMainThread: Boolean) {
    /**
     * Registers nothing, unlike LifecycleRegistry.addObserver, which dispatches states to
     * observers.
     */
    fun a(observer: Any?) {}
}
