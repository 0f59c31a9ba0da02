// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): a Firebase component context holder.
package bootstrap

class ContextHolder(@JvmField val context: Any?)
