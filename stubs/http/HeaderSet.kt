// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): OkHttp's Headers (names and values alternating).
package http

class HeaderSet(@JvmField val namesAndValues: Array<String>)
