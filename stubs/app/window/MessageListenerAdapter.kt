// Stand-in for androidx.core's WindowInsetsControllerCompat with its internal impl, as app.host.DispatchLambda kind 15 builds it.
package app.window

import android.view.View
import android.view.Window
import app.insets.InsetsHolder

class MessageListenerAdapter(window: Window, view: View) {
    @JvmField val impl: Any = InsetsHolder()
}
