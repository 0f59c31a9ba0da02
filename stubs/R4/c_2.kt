// Stand-in for OkHttp's TaskQueue.execute as R4.c_2.c (queue, name, block); runs the block at once.
package R4

object c_2 {
    /**
     * Ignores queue and name and runs at once; OkHttp schedules it on its task runner.
     */
    @JvmStatic fun c(queue: Any?, name: String, block: () -> Any?) { block() }
}
