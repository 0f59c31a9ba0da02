// Stand-in for a library's preference bridge, which app.callbacks.ActionDispatcher kind 10 only casts to.
package f4

class PreferenceBridge
