// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.functions

/** kotlin.jvm.internal.Lambda (arity only). */
abstract class AbstractCoroutineTask(@JvmField val arity: Int)

class SessionState(@JvmField var value: Any? = null)
