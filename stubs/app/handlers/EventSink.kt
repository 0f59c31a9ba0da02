// Stand-in for a kotlinx-coroutines internal sink that TaskRunnable kind 0 emits the main-thread dispatcher into (the dispatcher's resume on its Handler).
package app.handlers

import app.task.HandlerContext

interface EventSink {
    fun emit(context: HandlerContext, value: Unit)
}
