// Stand-in for Compose ui's Modifier.Node, as app.host.DispatchLambda kind 23 traverses it.
package app.node

open class ModifierNode
