// Stand-in for a Kotlin stdlib string concatenation helper under the obfuscated name m.PathUtils.join.
package m

object PathUtils {
    @JvmStatic fun join(a: String, b: String): String = a + b
}
