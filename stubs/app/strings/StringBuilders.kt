// Stand-in for Kotlin stdlib internals under other names: the string-concatenation helper (StringBuilders.concat) and String.u(prefix, ignoreCase) = startsWith.
package app.strings

object StringBuilders {
    @JvmStatic fun concat(vararg parts: Any?): StringBuilder {
        val sb = StringBuilder()
        for (p in parts) sb.append(p)
        return sb
    }
}

fun String.u(prefix: String, ignoreCase: Boolean): Boolean = startsWith(prefix, ignoreCase)
