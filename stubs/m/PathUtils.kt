// Stand-in for a Kotlin stdlib string concatenation helper as m.PathUtils.join.
package m

object PathUtils {
    @JvmStatic fun join(a: String, b: String): String = a + b
}
