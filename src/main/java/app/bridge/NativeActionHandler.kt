/*
 * Implements the bridge actions for sharing, opening links, internal navigation, message queueing,
 * login, reading bundled JSON and reporting events. Each action takes the raw bridge argument and
 * casts it to the shape it expects. Where the cast uses `as`, a wrong argument type throws
 * ClassCastException to the caller; where it uses `as?`, the action falls back to defaults. login
 * and trackEvent start background work on the session scope and return without waiting for it.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import android.util.Log
import app.host.DispatchLambda
import app.share.ShareTargets
import app.util.ShareIntentLambda
import cn.thinkingdata.analytics.TDAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.launch

class NativeActionHandler(private val session: BridgeSession) {

    suspend fun shareContent(data: Any?): Any? {
        val ctx = session.context
        val payload = data as Map<*, *>
        val shareTitle = payload["title"] as String?
        val shareLink = payload["link"] as String?
        val imagePath = payload["image"] as String?
        val shareDescription = payload["description"] as String?
        val platform = (payload["type"] as String?) ?: ""
        val imageFile = imagePath?.let { File(it) }

        // Only "whatsapp" and "telegram" are handled; any other type, including a missing one,
        // which becomes the empty string, returns null.
        return if (platform == "whatsapp") {
            val text = buildShareText(shareTitle, shareLink, shareDescription)
            shareToApp(ctx, text, imageFile, ShareIntentLambda(29))
        } else if (platform == "telegram") {
            val text = buildShareText(shareTitle, shareLink, shareDescription)
            if (imageFile == null) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("tg://msg?text=${URLEncoder.encode(text, "UTF-8")}"))
                    intent.setPackage(ShareTargets.resolvePackage(ctx))
                    // This flag lets the activity start even when the session context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                    true
                } catch (e: Exception) {
                    Log.d("share", "Telegram link share failed: $e")
                    false
                }
            } else {
                shareToApp(ctx, text, imageFile, DispatchLambda(9, ctx))
            }
        } else null
    }

    /**
     * Returns false if startActivity throws, for example when no installed app handles the URI.
     */
    suspend fun openLink(data: Any?): Boolean {
        val url = data as String
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        var success = true
        try {
            session.context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            success = false
        }
        return success
    }

    suspend fun openInternal(data: Any?): Unit? {
        // The target URL is form-encoded into the url parameter of /home; the result is null when
        // the session has no navigator.
        return session.navigator?.navigate("/home?url=${URLEncoder.encode(data as String, "UTF-8")}", false)
    }

    suspend fun addToMessageQueue(data: Any?): Boolean {
        return session.messageQueue.add(data as String)
    }

    suspend fun login(data: Any?): Any? {
        val userId = data as String
        TDAnalytics.login(userId)
        // Timing stats run on the session scope, so login returns null straight away.
        session.scope.launch { msgTimeStat(session, userId) }
        return null
    }

    suspend fun readAssetJson(data: Any?): Map<*, *>? {
        val ctx = session.context
        return try {
            // The argument is placed in a string template, so "config" opens assets/config.json
            // and a null argument opens "null.json".
            val fileName = "$data.json"
            val stream = ctx.assets.open(fileName)
            val content = stream.bufferedReader().use { it.readText() }
            Gson().fromJson<Any?>(content, object : TypeToken<Map<String, Any>>() {}.type) as Map<*, *>?
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("MainViewModel", "failed to read asset json ${e.message}")
            null
        }
    }

    suspend fun trackEvent(data: Any?): Map<String, Any?> {
        val args = data as? Map<*, *>
        val scene = (args?.get("scene") as? String) ?: "web"
        // The event name falls back to scene, which itself defaults to "web".
        val eventName = (args?.get("eventType") as? String) ?: scene
        val customUserId = args?.get("userId") as? String
        val customAccountId = args?.get("accountId") as? String
        val sessionId = args?.get("sessionId") as? String
        // Only entries with String keys are kept, and each value is stringified, so 1 becomes "1"
        // and null becomes "null".
        val extras = (args?.get("extra") as? Map<*, *>)?.entries
            ?.mapNotNull { (k, v) -> if (k is String) k to "$v" else null }?.toMap()
            ?: emptyMap()

        session.scope.launch {
            reportRiskInfo(session, scene, eventName, customUserId ?: "", customAccountId ?: "", sessionId ?: "", extras)
        }

        // This reply is constant and does not reflect whether the launched report succeeds.
        return mapOf("accepted" to true, "enabled" to true)
    }
}
