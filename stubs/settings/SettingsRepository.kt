// Stand-in for a library settings store over DataStore (its value key and stored-value hook), as app.callbacks.ActionLambda's last kind uses it.
package settings

import prefstore.MutablePrefs

open class SettingsRepository {
    open fun onValueStored(prefs: MutablePrefs, value: String) {}

    companion object {
        @JvmField val VALUE_KEY: Any = "value"
    }
}
