// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Play services basement's GmsClient connection callbacks and client.
package connection

import status.ResultStatus

interface ConnectionCallback {
    fun onResult(result: ResultStatus)
}

fun interface ConnectionFailureListener {
    fun onFailed(result: ResultStatus)
}

open class ServiceClient {
    @JvmField var failureListener: ConnectionFailureListener? = null
    open fun scopes(): Set<Any?> = emptySet()
    open fun requestService(accountAccessor: Any?, scopes: Set<Any?>) {}
}
