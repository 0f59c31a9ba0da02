package deviceprobe

import java.io.File

/** The whole text of a readable file, or null when it is missing or cannot be read. */
fun readFileOrNull(path: String): String? = runCatching { File(path).readText() }.getOrNull()

/** The value of a "Name:\tvalue" line (as in /proc/self/status), trimmed; "" when absent. */
fun extractField(text: String, name: String): String =
    text.lineSequence()
        .firstOrNull { it.substringBefore(':').trim() == name && it.contains(':') }
        ?.substringAfter(':')?.trim()
        .orEmpty()

/** The "key : value" lines of [text] whose key is in [keys]; the first line of a key wins. */
fun parseLines(text: String, keys: Set<String>): Map<String, String> {
    val result = LinkedHashMap<String, String>()
    text.lineSequence().filter { it.contains(':') }.forEach { line ->
        val key = line.substringBefore(':').trim()
        // The check key !in result keeps the first line of a key, and later lines with that key
        // are ignored.
        if (key in keys && key !in result) result[key] = line.substringAfter(':').trim()
    }
    return result
}

/** Stores [value] as trimmed text; null and blank values are left out. */
fun MutableMap<String, String>.putIfNotNull(key: String, value: Any?) {
    // Zero and other non-null numbers are kept as text. Only null, empty or blank values return
    // early.
    val text = value?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return
    put(key, text)
}

/** Total and available bytes of the file system holding [path], under native.storage.[label]. */
fun MutableMap<String, String>.statPath(label: String, path: String) {
    val file = File(path)
    // A missing path adds no keys, not zero sizes.
    if (!file.exists()) return
    putIfNotNull("native.storage.$label.totalBytes", file.totalSpace)
    // usableSpace is what this app may write, which can be less than the free space.
    putIfNotNull("native.storage.$label.availableBytes", file.usableSpace)
}
