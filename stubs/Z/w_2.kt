// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: a value source read through s0().
package Z

open class w_2 {
    open fun s0(): Any? = null
}
