// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.coroutines

object Launcher {
    /** launch(scope, context, start, block); nothing is started here. */
    @JvmStatic fun start(scope: Any?, context: Any?, block: Any?, mode: Int): Any? = null
}
