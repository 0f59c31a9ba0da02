// Stand-in for a multi-kind Compose DisposableEffectResult, as app.host.DispatchLambda kinds 15 and 22 return it.
package app.effects

import androidx.compose.runtime.DisposableEffectResult

class Adapter(@JvmField val kind: Int, @JvmField val target: Any?) : DisposableEffectResult {
    override fun dispose() {}
}
