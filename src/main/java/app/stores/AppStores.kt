package app.stores

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** A string key-value store over one SharedPreferences file; a null value removes the key. */
class PrefStore(val prefs: SharedPreferences) {
    /** State flows kept per key for readers that observe a stored value. */
    val flows = ConcurrentHashMap<String, MutableStateFlow<*>>()

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun putString(key: String, value: String?) {
        // commit() writes synchronously, so the calling thread blocks until the value is on disk.
        if (value == null) remove(key) else prefs.edit().putString(key, value).commit()
    }

    fun write(key: String, value: String?) = putString(key, value)

    fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }
}

/** The app's stores: [store] for settings and overrides, [secureStore] for ids, tokens and device auth. */
object AppStores {
    /**
     * Set by init from BaseApplication.onCreate; reading either store before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var store: PrefStore
    lateinit var secureStore: PrefStore

    private val hostPattern = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*$")

    fun init(context: Context) {
        store = PrefStore(context.getSharedPreferences("app_store", Context.MODE_PRIVATE))
        secureStore = PrefStore(context.getSharedPreferences("app_secure_store", Context.MODE_PRIVATE))
    }

    /** The lowercase host of a bare host or URL, or null when there is no valid host. */
    fun normalizeHost(value: String?): String? {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return null
        // A bare host gets a scheme so Uri.parse reads it as the authority, e.g. "
        // Example.COM/path " gives "example.com".
        val host = Uri.parse(if (text.contains("://")) text else "https://$text").host
            ?.lowercase(Locale.ROOT) ?: return null
        // 253 is the DNS name length limit; every label must start and end with a letter or digit,
        // so "a-.com" and "example.com." give null.
        return host.takeIf { it.length <= 253 && hostPattern.matches(it) }
    }
}
