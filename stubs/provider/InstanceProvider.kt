// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Firebase components' Provider.
package provider

interface InstanceProvider {
    fun get(): Any
}
