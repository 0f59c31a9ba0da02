// Stand-in for kotlinx-coroutines channels' onUndeliveredElement callback holder, as R.CallbackDispatcher kind 2 calls it.
package app.device

interface DeviceInfo {
    fun onUndelivered(element: Any, cause: Throwable)
}
