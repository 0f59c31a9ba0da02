// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: a composition-local key holder.
package s0

object J_2 {
    @JvmField val a: Any? = null
}
