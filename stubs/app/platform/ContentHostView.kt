// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): Compose's AndroidComposeView host (a ViewGroup with an insets-handled flag).
package app.platform

import android.content.Context
import android.view.ViewGroup

abstract class ContentHostView(context: Context) : ViewGroup(context) {
    @JvmField var insetsHandled: Boolean = false
}
