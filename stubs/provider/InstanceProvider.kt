// Stand-in for library internals behind app.events.EventWrapper (a decompiled multi-kind class): Firebase components' Provider.
package provider

interface InstanceProvider {
    fun get(): Any
}
