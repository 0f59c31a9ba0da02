// Stand-in for a library's window-effect helper (apply a mode to an activity), as app.host.DispatchLambda kind 15 calls it.
package app.display

import android.app.Activity

object BlurEffectHost {
    @JvmStatic fun applyMode(activity: Activity, mode: Int, phase: String) {}
}
