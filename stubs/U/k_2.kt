// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: Modifier.Node (kindSet p_3, aggregate kinds i, child q, sibling r_3).
package U

open class k_2 {
    @JvmField var p_3: Int = 0
    @JvmField var i: Int = 0
    @JvmField var q: k_2? = null
    @JvmField var r_3: k_2? = null
}
