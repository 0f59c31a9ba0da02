// Stand-in for androidx.activity result-registry internals (a host with a delivery queue, the pending result owner and its delivery), as app.task.TaskRunnable kind 3 uses them.
package app.result

class ActivityResultOwner

class ResultDelivery(@JvmField val owner: ActivityResultOwner, @JvmField val host: ResultHost)

class ResultHost {
    @JvmField val queue = Queue()

    class Queue {
        private val items = ArrayDeque<ResultDelivery>()
        fun enqueue(delivery: ResultDelivery) { items.addLast(delivery) }
    }
}
