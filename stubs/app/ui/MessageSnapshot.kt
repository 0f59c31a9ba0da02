// Stand-in for a Compose ui Modifier element under its local name, as app.route.ComposeActionLambda passes it to app.widgets.LayoutRenderer.
package app.ui

class MessageSnapshot
