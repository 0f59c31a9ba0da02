// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.collections

open class ItemList
open class ItemSet
open class ItemCollection

open class Resolver {
    open fun resolve(id: Int): Any? = null
}
