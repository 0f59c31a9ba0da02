package app.deviceauth2

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * The ensureSession block (context, force flag, continuation): one caller at a time reuses a
 * valid stored session unless forced, otherwise registers the device and runs the
 * challenge-sign-session flow.
 */
internal class EnsureSessionTask(
    private val context: Context,
    private val force: Boolean,
    continuation: Any?,
) : suspend (CoroutineScope) -> DeviceSession? {
    /**
     * The whole body runs under the manager's lock, so a second caller waits and may reuse the
     * first caller's session.
     */
    override suspend fun invoke(scope: CoroutineScope): DeviceSession? = DeviceAuthManager.lock.withLock {
        DeviceAuthManager.appContext = context.applicationContext
        // Returning from withLock releases the lock.
        if (!force) DeviceAuthManager.currentSession()?.let { return@withLock it }
        val registration = DeviceAuthManager.prepareRegistration()
        // The device is registered before the session flow runs with the same registration.
        DeviceAuthManager.registerDevice(registration, force)
        DeviceSessionFlow(registration).run()
    }
}
