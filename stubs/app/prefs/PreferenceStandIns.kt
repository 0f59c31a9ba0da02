// Stand-in for AndroidX DataStore preferences' Preferences.Key and MutablePreferences, as app.host.DispatchLambda kind 24 edits them.
package app.prefs

/**
 * Keys are equal only by identity here, while DataStore keys with the same name are equal.
 */
class PreferenceKey<T>(@JvmField val name: String)

class PreferenceState {
    private val map = LinkedHashMap<PreferenceKey<*>, Any?>()
    fun asMap(): Map<PreferenceKey<*>, Any?> = LinkedHashMap(map)
    fun remove(key: PreferenceKey<*>) { map.remove(key) }
    fun <T> set(key: PreferenceKey<T>, value: T) { map[key] = value }
}
