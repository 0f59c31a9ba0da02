// Stand-in for a library object handed to a DisposableEffect result, as app.host.DispatchLambda kind 22 uses it.
package app.ui

class DisposeTarget
