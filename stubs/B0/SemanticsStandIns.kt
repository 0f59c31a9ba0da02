// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: SemanticsConfiguration (j_2, flags p and i) and its base (w_2).
package B0

open class w_2

class j_2 : w_2() {
    @JvmField var p: Boolean = false
    @JvmField var i: Boolean = false
}
