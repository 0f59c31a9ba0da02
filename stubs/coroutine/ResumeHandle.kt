// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): a Kotlin Continuation as the app code names it.
package coroutine

interface ResumeHandle
