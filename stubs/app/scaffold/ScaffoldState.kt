// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: a Scaffold's state.
package app.scaffold

class ScaffoldState
