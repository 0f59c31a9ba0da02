package app.user

import android.content.Context
import app.session.SessionBootstrap
import kotlinx.coroutines.CoroutineScope

/**
 * The launch block (captured context, continuation, kind); kind 2 is the launch's steps
 * that DeviceAuthManager.initialize starts and DeviceIdProvider runs again once it has stored a
 * new device id: domain selection, device auth sync (the warmup), the two domain refreshes.
 */
class LaunchStepsTask(
    private val context: Context,
    continuation: Any?,
    kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Steps 1, 3, 5 and 6 run in this order, each finishing before the next starts.
        for (step in intArrayOf(1, 3, 5, 6)) SessionBootstrap(0, null, step)()
    }
}
