// Stand-in for Compose ui-text's TextStyle under its decompiled name, as app.route.ComposeActionLambda passes it to app.widgets.LayoutRenderer.
package app.ui

class TextStyle
