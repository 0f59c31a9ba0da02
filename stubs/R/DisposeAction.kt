// Stand-in for a multi-kind Compose DisposableEffectResult (kind 0 SaveableStateHolder registry removal, kind 4 lifecycle observer removal), as R.CallbackDispatcher returns it.
package R

import androidx.compose.runtime.DisposableEffectResult

class DisposeAction(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?, @JvmField val kind: Int) : DisposableEffectResult {
    /**
     * Does nothing here, unlike the real results, which remove the registry entry or the observer.
     */
    override fun dispose() {}
}
