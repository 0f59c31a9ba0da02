// Stand-in for Firebase messaging's WithinAppServiceBinder.IntentHandler (the service-side intent handler), as app.task.TaskRunnable kind 6 calls it.
package app.deviceauth

interface IntentHandler {
    fun handleIntent(intent: android.content.Intent)
}
