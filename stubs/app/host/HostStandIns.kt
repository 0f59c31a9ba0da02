// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.host

import android.content.res.Resources
import app.insets.ErrorReporter
import java.util.concurrent.atomic.AtomicBoolean

object AtomicFlag {
    @JvmField val started = AtomicBoolean(false)
}

class RectStates {
    @JvmField var content: Array<Any?> = arrayOfNulls(0)
    @JvmField var size: Int = 0
    fun hasItems(): Boolean = size != 0
}

class InsetsListenerState {
    @JvmField val changes = ArrayList<Any?>()
    @JvmField val insetsByType = HashMap<Any?, Any?>()
    @JvmField val rectStates = RectStates()
    @JvmField val rectRulers = ArrayList<Any?>()
}

open class InsetsView {
    private val listener = InsetsListenerState()
    fun getInsetsListener(): InsetsListenerState = listener
}

class InsetsNode(@JvmField val view: InsetsView)

object ResourceLoader {
    @JvmStatic fun load(reporter: ErrorReporter, resources: Resources): Any? = null
}

open class ViewFactory

open class ViewState {
    @JvmField var onDraw: ((app.drawing.DrawCanvas, app.layers.Painter) -> Unit)? = null
}
