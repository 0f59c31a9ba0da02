// Stand-in for Compose material3 overlay/panel internals (overlay host and visibility, panel node tree and slots, the launch block and an empty disposable), as app.callbacks.ActionLambda kinds 10-13 use them.
package panels

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope

class OverlayEntry

class OverlayHost {
    fun attach(entry: OverlayEntry) {}
}

class OverlayController(@JvmField val host: OverlayHost) {
    @JvmField val visible = Visibility()

    class Visibility {
        private val state: MutableState<Boolean> = mutableStateOf(false)
        fun setValue(value: Boolean) { state.value = value }
    }
}

class PanelNode {
    @JvmField val children: MutableList<PanelNode> = ArrayList()
}

class PanelSlot

class PanelLaunchLambda(@JvmField val panel: PanelNode, @JvmField val completion: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
