package app.web

import org.json.JSONObject
import org.json.JSONTokener

/** The page-state probe the white-screen checks run in the WebView, and how its answer is read. */
object WebPageProbe {
    const val DIAG_SCRIPT = """(function() {
    try {
        return JSON.stringify({
            href: String(window.location.href),
            readyState: String(document.readyState),
            bodyChildren: document.body ? document.body.childElementCount : -1,
            title: document.title || ''
        });
    } catch (e) {
        return JSON.stringify({ error: String(e) });
    }
})();"""

    /** evaluateJavascript answers with the script's string as a JSON literal; this is the string inside. */
    fun decodeJsResult(raw: String?): String {
        // evaluateJavascript answers "null" when the script returns nothing, so that gives an
        // empty string too.
        if (raw.isNullOrEmpty() || raw == "null") return ""
        // An answer that is not a JSON string literal is returned as it came.
        return runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull() ?: raw
    }

    /** Blank: the renderer is gone, the probe failed, or the page is about:blank, an error page or has no body content. */
    fun isBlankContent(state: String, rendererGone: Boolean): Boolean {
        if (rendererGone) return true
        // An answer that is not a JSON object counts as blank.
        val json = runCatching { JSONObject(state) }.getOrNull() ?: return true
        if (json.has("error")) return true
        val href = json.optString("href")
        // bodyChildren is -1 without a body and also defaults to -1 when absent, so both count as
        // blank.
        return href == "about:blank" || href.startsWith("chrome-error://") || json.optInt("bodyChildren", -1) <= 0
    }

    /** The URL the white-screen watchdog resumes with. */
    fun resumeUrlFor(url: String): String = url
}
