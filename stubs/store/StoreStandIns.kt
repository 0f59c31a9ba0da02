// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose runtime's retained/managed values store.
package store

interface StoreOwner

class ManagedStore {
    @JvmField var closed: Boolean = false
    @JvmField var entered: Boolean = false
    @JvmField var active: Boolean = false
    fun activate() { active = true }
}
