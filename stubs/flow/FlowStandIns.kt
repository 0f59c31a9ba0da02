// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): kotlinx-coroutines flow internals (a collectable stream and a mapping collector).
package flow

import app.session.Collector
import coroutine.ResumeHandle

interface DataStream {
    fun collect(collector: Collector, continuation: ResumeHandle): Any?
}

class MappingCollector(@JvmField val kind: Int, @JvmField val downstream: Collector) : Collector
