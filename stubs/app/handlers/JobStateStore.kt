// Stand-in for a library store updated from a value map, as app.host.DispatchLambda kind 10 calls it.
package app.handlers

interface JobStateStore {
    fun update(values: Map<*, *>)
}
