package app.web

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the page-diagnostics script result (href, readyState, bodyChildren, title or error) that
 * the white-screen checks get back from evaluateJavascript.
 */
object WebPageProbe {
    /** evaluateJavascript hands back the script's string as a JSON literal; this unquotes it. */
    @JvmStatic
    fun decodeJsResult(raw: String?): String {
        if (raw == null || raw == "null") return ""
        return runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull() ?: raw
    }

    /** Blank when the renderer is gone, the script gave nothing, or the page shows no body content. */
    @JvmStatic
    fun isBlankContent(decoded: String, rendererGone: Boolean): Boolean {
        if (rendererGone || decoded.isBlank()) return true
        val state = runCatching { JSONObject(decoded) }.getOrNull() ?: return true
        if (state.has("error")) return true
        val href = state.optString("href")
        if (href == "about:blank" || href.startsWith("chrome-error://")) return true
        return state.optInt("bodyChildren", -1) <= 0
    }

    /** The URL the white-screen watchdog resumes with. */
    @JvmStatic
    fun resumeUrlFor(url: String): String = url
}
