// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.insets

class DeviceInfo
class ValueHolder(@JvmField var value: Any? = null)
class ErrorReporter(@JvmField val id: Int = 0)

object Bindings {
    @JvmStatic fun bind(info: DeviceInfo, value: Any?) {}
}
