// Stand-in for Google datatransport runtime's SynchronizationGuard.CriticalSection.
package sync

interface CriticalSection {
    fun execute(): Any?
}
