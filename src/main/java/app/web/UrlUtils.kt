package app.web

import android.net.Uri

/** URL helpers for the page: scheme added to bare hosts, query parameters set, fragments dropped. */
object UrlUtils {
    /** Trims the URL and adds "https://" when it has no scheme. */
    fun normalizeUrl(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.isEmpty() || trimmed.contains("://")) trimmed else "https://$trimmed"
    }

    /** The URL with [key] set to [value], replacing an earlier value; the fragment is kept. */
    fun withQueryParameter(url: String, key: String, value: String): String {
        val uri = Uri.parse(url)
        // The query is rebuilt without key, keeping the other parameters and their repeats, e.g.
        // "a=1&k=2&a=3" with k=9 gives "a=1&a=3&k=9".
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name == key) continue
            for (v in uri.getQueryParameters(name)) builder.appendQueryParameter(name, v)
        }
        return builder.appendQueryParameter(key, value).build().toString()
    }

    /**
     * Everything from the first '#' on is dropped; a URL without '#' is returned unchanged.
     */
    fun stripHash(url: String): String = url.substringBefore('#')
}
