/*
 * Drives startup by recording the first-launch flag, then running risk prewarm, a guest-login
 * timeout watcher and entry URL resolution at the same time on the given scope. Once prewarm
 * finishes, the watcher is cancelled, first-launch reports start, and a non-empty entry URL is
 * loaded. counterRequest separately bumps a session counter before a session write.
 */
package app.startup

import android.app.Application
import android.util.Log
import app.datastore.DataStoreSession
import app.datastore.SessionScope
import app.datastore.Success
import app.datastore.runSessionWrite
import app.deviceauth2.PrewarmLambda
import app.offline.FirstLaunchReport
import app.user.DeviceIdProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class StartupInitAction(private val application: Application, private val viewModel: MainViewModel) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val isFirstLaunch = DeviceIdProvider.getDeviceIdentity(application).isFirstLaunch
        viewModel.isFirstLaunch = isFirstLaunch
        Log.i(
            "MainViewModel",
            "startup attribution gate isFirstLaunch=$isFirstLaunch enableAppsFlyer=true " +
                "enableAdjust=false hasAdjustToken=${"".isNotBlank()}",
        )
        val prewarmRiskJob = scope.async { PrewarmLambda(viewModel, isFirstLaunch).invoke(this) }
        val guestLoginTimeoutJob = scope.launch { StartupGateTimeout(1, viewModel).invoke(this) }
        val entryUrlJob = scope.async { StartupGateTimeout(2, viewModel).invoke(this) }
        // The watcher only fires if prewarm takes longer than 2.5 s, because it is cancelled right
        // after prewarm completes.
        prewarmRiskJob.await()
        guestLoginTimeoutJob.cancel()
        if (isFirstLaunch) {
            scope.async { FirstLaunchReport(viewModel).invoke(this) }
        } else {
            Log.i("MainViewModel", "skip first-launch attribution reports: not first launch")
        }
        // Neither this job nor the first-launch report is awaited, so both keep running in the
        // scope.
        scope.async { StartupGateTimeout(0, viewModel).invoke(this) }
        // Case 2 must yield a String, or the cast throws ClassCastException; an empty string skips
        // loading.
        val initialUrl = entryUrlJob.await() as String
        if (initialUrl.isNotEmpty()) {
            viewModel.loadInitialUrl(initialUrl)
        }
    }

    // 先递增计数，再在会话上下文中写入；需要时发出更新事件。
    suspend fun counterRequest(
        scope: SessionScope,
        counter: Ref.IntRef,
        session: DataStoreSession,
        data: Any?,
        updateEvents: Boolean,
    ): Unit {
        val counterScope = session.openSession()
        // The counter is bumped before the closed check, so a rejected write still uses up a
        // number.
        counter.element = (counterScope.state.counter as AtomicInteger).incrementAndGet()
        if (scope.closed.get()) throw IllegalStateException("This scope has already been closed.")
        withContext(scope.context) { runSessionWrite(scope, data) }
        // trySend does not suspend, and the event is dropped if the channel cannot take it.
        if (updateEvents) session.events.trySend(Success(data.hashCode(), counter.element, data))
    }
}
