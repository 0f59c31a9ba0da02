// Stand-in for kotlinx-coroutines channel internals (the buffered channel closed with a cause and polled; ChannelResult.Failed as FailedPoll), as R.CallbackDispatcher kind 2 uses them.
package app.queues

class FailedPoll

class ElementQueue {
    private val items = ArrayDeque<Any?>()
    var closeCause: Throwable? = null
    /**
     * Always true here, even when already closed; kotlinx channels return false then.
     */
    fun closeWith(cause: Throwable?, cancel: Boolean): Boolean { closeCause = cause; return true }
    fun poll(): Any? = items.removeFirstOrNull() ?: FailedPoll()
}
