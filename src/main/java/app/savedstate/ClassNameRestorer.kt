/*
 * Registers itself with a SavedStateRegistry when constructed and, each time state is saved,
 * writes the collected class names into a Bundle as a string list under a fixed key.
 */
package app.savedstate

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistry.SavedStateProvider
import kotlin.collections.N_2

class ClassNameRestorer(registry: SavedStateRegistry) : SavedStateProvider {
    /**
     * A LinkedHashSet keeps names unique and in first-added order, and the saved list follows that
     * order.
     */
    @JvmField val classNames = LinkedHashSet<String>()

    override fun saveState(): Bundle {
        N_2.d()
        val bundle = bundleOf()
        val classesToRestore = classNames.toList()
        bundle.putStringArrayList(
            PREFS_CLASSES_TO_RESTORE,
            if (classesToRestore is ArrayList) classesToRestore else ArrayList(classesToRestore)
        )
        return bundle
    }

    init {
        // Registration happens in init, so saving starts as soon as the object exists.
        registry.registerSavedStateProvider(
            RESTORED_CLASSES_KEY,
            this
        )
    }

    companion object {
        const val RESTORED_CLASSES_KEY = "androidx.savedstate.Restarter"
        const val PREFS_CLASSES_TO_RESTORE = "classes_to_restore"
    }
}
