// Stand-in for library internals behind app.events.EventWrapper (a decompiled multi-kind class): kotlinx-coroutines' FlowCollector as the decompiled code names it.
package app.session

interface Collector
