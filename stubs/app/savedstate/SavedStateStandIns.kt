// Stand-in for AndroidX savedstate's SavedStateRegistryOwner and SavedStateRegistryController/SavedStateRegistry as R.SavedStateOwner uses them; only the members it calls.
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.x_2
import app.registry.RegistryController

interface SavedStateHost {
    fun stateRegistry(): SavedStateRegistryHolder
    fun h(): x_2
}

/** Controller and registry in one: `registry` is the holder itself. */
class SavedStateRegistryHolder(@JvmField val controller: RegistryController, @JvmField val flags: Int) {
    @JvmField var restored: Bundle? = null
    val registry: Any get() = this
    fun restoreState(state: Bundle?) {
        restored = state
    }
}
