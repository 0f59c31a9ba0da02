// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Firebase components' payload and its holder.
package wrappers

open class Payload

class PayloadHolder(@JvmField val payload: Payload)
