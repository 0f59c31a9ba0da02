// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.signals

open class Signal

open class SignalSource {
    @JvmField var last: Signal? = null
    @JvmField var listener: ((Signal) -> Unit)? = null
    open fun update(signal: Signal) { last = signal }
}
