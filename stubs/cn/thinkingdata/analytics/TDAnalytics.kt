// Stand-in for the ThinkingData SDK's TDAnalytics (cn.thinkingdata, not served here): the events tracked, kept in memory.
package cn.thinkingdata.analytics

import org.json.JSONObject
import java.util.Collections

object TDAnalytics {
    val events: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun track(eventName: String, properties: JSONObject) {
        events.add(eventName to properties)
    }

    /** The SDK uploads its queue here; nothing is uploaded. */
    @JvmStatic
    fun flush() {}

    /** The account id the SDK sets on the events after the page's login. */
    @Volatile var accountId: String? = null

    @JvmStatic
    fun login(accountId: String) {
        this.accountId = accountId
    }
}
