// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): androidx.core WindowInsetsControllerCompat's Impl30 and legacy impl.
package windowinsets

import android.view.View

class ControllerApi30(initialView: View) {
    @JvmField var view: View? = initialView
}

class ControllerLegacy(@JvmField val view: View)
