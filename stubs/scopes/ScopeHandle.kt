// Stand-in for Compose runtime's RecomposeScope as the snapshot observer in app.callbacks.ActionLambda tracks it.
package scopes

class ScopeHandle
