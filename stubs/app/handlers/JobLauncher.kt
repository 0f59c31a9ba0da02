// Stand-in for kotlinx-coroutines' launch (BuildersKt.launch$default) under another name: starts a job in the scope that runs the block when it is a suspend block.
package app.handlers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object JobLauncher {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Any?, mode: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext) { (block as? suspend CoroutineScope.() -> Unit)?.invoke(this) }
}
