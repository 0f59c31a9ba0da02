// Stand-in for Compose material3 selection internals (a selectable host with its controller, slot, change event and binder), as R.CallbackDispatcher kind 3 uses them.
package app.flow

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class FlowController {
    @JvmField val selection: MutableState<Any?> = mutableStateOf(null)
}

class FlowHost(@JvmField val controller: FlowController) {
    companion object {
        @JvmStatic fun resolve(host: FlowHost, value: Any?): Any? = value
    }
}

class FlowSlot {
    @JvmField val selection: MutableState<Any?> = mutableStateOf(null)
}

class FlowEvent(@JvmField val onChanged: () -> Any?) {
    @JvmField val pending: MutableState<Any?> = mutableStateOf(null)
    @JvmField val visible: MutableState<Boolean> = mutableStateOf(false)
}

object FlowBinder {
    @JvmStatic fun bind(event: FlowEvent, controller: FlowController) {}
}
