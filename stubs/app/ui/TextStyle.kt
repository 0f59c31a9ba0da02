// Stand-in for Compose ui-text's TextStyle under its local name, as app.route.ComposeActionLambda passes it to app.widgets.LayoutRenderer.
package app.ui

class TextStyle
