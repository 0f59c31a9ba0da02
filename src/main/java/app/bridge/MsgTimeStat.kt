package app.bridge

import org.json.JSONArray
import org.json.JSONObject

/** After the page's login: reports the messages the page queued, with the user id, as one analytics event. */
fun msgTimeStat(session: BridgeSession, userId: String) {
    // A snapshot, so count and the messages list come from the same contents.
    val messages = session.messageQueue.toList()
    Analytics.track(
        "msg_time_stat",
        JSONObject().put("user_id", userId).put("count", messages.size).put("messages", JSONArray(messages))
            .put("ts", System.currentTimeMillis()),
    )
}
