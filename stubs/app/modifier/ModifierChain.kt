// Stand-in for a Compose ui modifier chain under its local name, as app.route.ComposeActionLambda passes it to app.widgets.LayoutRenderer.
package app.modifier

class ModifierChain
