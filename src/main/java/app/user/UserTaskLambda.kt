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
    kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DeviceAuthManager.ensureSession(context)
    }
}
