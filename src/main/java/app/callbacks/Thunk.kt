package app.callbacks

/** A deferred action that app.callbacks.ActionDispatcher kind 0 runs when no exit interception is pending. */
typealias Thunk = () -> Any?
