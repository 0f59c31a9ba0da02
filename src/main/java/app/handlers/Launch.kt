package app.handlers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Runs [block] to its end on the calling thread. */
fun launchTask(block: suspend () -> Unit) = runBlocking { block() }

/** Starts [block] in this scope, in [context] when one is given. */
fun CoroutineScope.launchIn(context: CoroutineContext?, block: suspend () -> Unit): Job =
    launch(context ?: EmptyCoroutineContext) { block() }
