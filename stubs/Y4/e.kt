// Stand-in for OkHttp's Platform.get().log as Y4.e.a.j (level, message, cause).
package Y4

class e {
    /**
     * Drops the message and cause; OkHttp's Platform logs them.
     */
    fun j(level: Int, message: String, t: Throwable?) {}

    companion object {
        @JvmField val a = e()
    }
}
