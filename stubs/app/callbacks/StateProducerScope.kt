// Stand-in for Compose runtime's internal ProduceStateScopeImpl and MutableState as FlowCollectLambda uses them; only the constructor and value it needs.
package app.callbacks

import kotlin.coroutines.CoroutineContext

open class MutableValueHolder(@JvmField var value: Any? = null)

class StateProducerScope(@JvmField val state: MutableValueHolder, @JvmField val coroutineContext: CoroutineContext)
