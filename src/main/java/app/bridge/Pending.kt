/*
 * Pairs a waiting native request's result slot with its timeout job.
 */
package app.bridge

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

data class Pending(
    val deferred: CompletableDeferred<Any?>,
    val timeoutJob: Job
)
