// Stand-in for Firebase components' inject.Provider (get), as app.task.TaskRunnable uses it.
package app.inject

interface ProviderFuture {
    fun get(): Any?
}
