// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: a Modifier.Node observed for composition-local reads.
package app.input

open class ObservedNode : U.k_2()
