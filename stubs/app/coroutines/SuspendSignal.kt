// Stand-in for kotlinx-coroutines' internal AbortFlowException (stops a flow from inside its collector, carrying the collector).
package app.coroutines

import kotlin.coroutines.cancellation.CancellationException

class SuspendSignal(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
