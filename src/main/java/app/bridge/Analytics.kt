package app.bridge

import android.util.Log
import org.json.JSONObject
import java.util.Collections

/** App analytics events: kept in memory for this process and logged. */
object Analytics {
    /**
     * A synchronized list, so adds from several threads are safe. track only adds, so the list
     * grows for the life of the process.
     */
    val events: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun track(name: String, properties: JSONObject) {
        events.add(name to properties)
        Log.i("Analytics", "$name $properties")
    }

    /** A bare marker event, e.g. a startup milestone. */
    @JvmStatic
    fun mark(name: String) = track(name, JSONObject())

    @JvmStatic
    fun event(name: String, properties: JSONObject) = track(name, properties)
}
