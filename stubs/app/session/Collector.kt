// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): kotlinx-coroutines' FlowCollector as the app code names it.
package app.session

interface Collector
