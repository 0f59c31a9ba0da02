// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: a node receiver taking a Modifier.Node through d().
package o0

open class b_2 {
    open fun d(node: U.k_2) {}
}
