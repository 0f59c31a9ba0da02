// Stand-in for a multi-kind Compose DisposableEffectResult that removes a lifecycle observer, as app.callbacks.ActionLambda kind 7 returns it.
package disposers

import androidx.compose.runtime.DisposableEffectResult

class CleanupAction(@JvmField val owner: Any?, @JvmField val observer: Any?, @JvmField val target: Any?, @JvmField val kind: Int) : DisposableEffectResult {
    override fun dispose() {}
}
