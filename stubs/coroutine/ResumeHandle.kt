// Stand-in for library internals behind app.events.EventWrapper (a decompiled multi-kind class): a Kotlin Continuation as the decompiled code names it.
package coroutine

interface ResumeHandle
