// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Play services tasks' OnSuccess/OnFailure/OnCanceled listeners and Compose's pointer change batch.
package handlers

interface SuccessListener {
    fun onSuccess(result: Any?)
}

interface FailureListener {
    fun onFailure(e: Exception)
}

interface CancelListener {
    fun onCanceled()
}

class ChangeBatch {
    @JvmField var changes: Any? = null
    @JvmField var input: Any? = null
}
