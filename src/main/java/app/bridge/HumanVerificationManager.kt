/*
 * Runs one verification round trip at a time. requestVerification publishes a numbered request on
 * requestFlow and suspends until a callback for that same id completes its deferred, and the mutex
 * makes later callers wait for it.
 */
package app.bridge

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicLong

object HumanVerificationManager {
    private val mutex = Mutex()
    /**
     * Ids start at 1 and grow by one per request, so a callback can be matched to the request it
     * answers.
     */
    private val requestCounter = AtomicLong(1)
    private val currentRequest = MutableStateFlow<HumanVerificationRequest?>(null)

    @Volatile
    var pendingVerification: CompletableDeferred<String?>? = null

    val requestFlow: StateFlow<HumanVerificationRequest?> = currentRequest

    suspend fun requestVerification(scene: String, reason: String): String? = mutex.withLock {
        val request = HumanVerificationRequest(
            scene = scene,
            reason = reason,
            id = requestCounter.getAndIncrement(),
        )
        val deferred = CompletableDeferred<String?>()
        pendingVerification = deferred
        currentRequest.value = request

        try {
            val verifyToken = deferred.await()
            // A blank token counts as no token, so the caller gets null.
            verifyToken?.takeIf { it.isNotBlank() }
        } finally {
            // The finally block also runs when the waiting caller is cancelled. The state is
            // cleared only if the public pendingVerification still holds this deferred, so a
            // replacement set from outside is kept.
            if (pendingVerification === deferred) {
                pendingVerification = null
                currentRequest.value = null
            }
        }
    }

    /** Completes [request]'s wait with [token]; a request that is no longer the current request is ignored. */
    fun onVerificationToken(request: HumanVerificationRequest, token: String) {
        // complete has no effect on a deferred that is already completed, so a second callback for
        // the same request is dropped.
        if (currentRequest.value?.id == request.id) pendingVerification?.complete(token)
    }

    /** Ends [request]'s wait without a token; a request that is no longer the current request is ignored. */
    fun onVerificationFailure(request: HumanVerificationRequest, reason: String) {
        Log.w("HumanVerification", "verification failed scene=${request.scene} reason=$reason")
        if (currentRequest.value?.id == request.id) pendingVerification?.complete(null)
    }
}
