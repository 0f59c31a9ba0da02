// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose's pointer change batch.
package handlers

class ChangeBatch {
    @JvmField var changes: Any? = null
    @JvmField var input: Any? = null
}
