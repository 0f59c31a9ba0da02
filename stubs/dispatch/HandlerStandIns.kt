// Stand-in for Compose ui's AndroidUiDispatcher/choreographer internals as app.callbacks.ActionLambda kind 4 uses them: a dispatcher's Handler and its posted resume task.
package dispatch

import android.os.Handler

class HandlerDispatcher(@JvmField val handler: Handler)

class ResumeTask(private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
