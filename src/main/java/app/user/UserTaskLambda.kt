package app.user

import android.content.Context
import app.deviceauth2.DeviceAuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * Decompiled launch block (captured context, continuation, kind); kind 2 is the device auth
 * warmup that DeviceAuthManager.initialize starts.
 */
class UserTaskLambda(
    private val context: Context,
    continuation: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        check(kind == 2) { "unknown kind $kind" }
        DeviceAuthManager.ensureSession(context)
    }
}
