// Stand-in for AndroidX DataStore preferences' MutablePreferences (set by key), as app.callbacks.ActionLambda's last kind writes it.
package prefstore

class MutablePrefs {
    private val values = HashMap<Any, Any?>()
    fun set(key: Any, value: Any?) { values[key] = value }
}
