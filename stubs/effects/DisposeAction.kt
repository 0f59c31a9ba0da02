// Stand-in for a multi-kind Compose DisposableEffectResult as app.callbacks.ActionLambda returns it (kinds 2-5: back callback, overlay, panel child and slot removal; and the page/WebView result).
package effects

import androidx.compose.runtime.DisposableEffectResult

class DisposeAction(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : DisposableEffectResult {
    constructor(scope: Any?, page: Any?, webView: Any?) : this(-1, page, webView)

    override fun dispose() {}
}
