// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Firebase/Play services measurement internals (consent state, config keys, logger channels, scheduler, preferences, service runtime, log event task).
package app.deviceauth

import android.os.Bundle

enum class ConsentState { UNINITIALIZED, DENIED, GRANTED }

object ConsentStates {
    /** No consent string is known here: every character reads as not set. */
    @JvmStatic fun fromChar(c: Char): ConsentState = ConsentState.UNINITIALIZED
}

object ConfigKeys {
    @JvmField val retryInterval: Any = "retry_interval"
}

class Setting(@JvmField val value: Int)

open class LogChannel {
    open fun log(message: String?) {}
    open fun logOne(arg: Any?, message: String?) {}
    open fun logTwo(arg1: Any?, message: String?, arg2: Any?) {}
    open fun logThree(message: String?, arg1: Any?, arg2: Any?, arg3: Any?) {}
}

class RuntimeLogger {
    @JvmField val verbose = LogChannel()
    @JvmField val error = LogChannel()
    @JvmField val serviceError = LogChannel()
    @JvmField val otherError = LogChannel()
    @JvmField val debug = LogChannel()
    @JvmField val warning = LogChannel()
    @JvmField val serviceWarning = LogChannel()
    @JvmField val otherWarning = LogChannel()
    @JvmField val info = LogChannel()
}

class RuntimeScheduler {
    /**
     * Never throws here; the real check fails off its worker thread.
     */
    fun checkOnWorker() {}
    /**
     * Runs the task inline, where the measurement scheduler queues it for its worker thread.
     */
    fun post(task: Runnable) { task.run() }
}

class StoredString {
    @JvmField var value: String? = null
    fun setValue(v: String?) { value = v }
}

class StoredLong {
    private var value = 0L
    fun get(): Long = value
    fun set(v: Long) { value = v }
}

class RuntimePreferences {
    @JvmField val deepLink = StoredString()
    @JvmField val deepLinkTimestamp = StoredLong()
}

open class RuntimeConfig {
    open fun getLong(appId: String?, key: Any?): Long = 0L
}

open class ServiceRuntime {
    @JvmField val logger = RuntimeLogger()
    @JvmField val scheduler = RuntimeScheduler()
    @JvmField val preferences = RuntimePreferences()
    @JvmField val config = RuntimeConfig()
    open fun isRestricted(): Boolean = false

    companion object {
        @JvmStatic fun checkReady(component: Any?) {
            if (component == null) throw IllegalStateException("Component not created")
        }
        @JvmStatic fun checkInitialized(component: Any?) {
            if (component == null) throw IllegalStateException("Component not created")
        }
    }
}

class LogBridge(owner: Any?) : app.callbacks.ComponentBase(owner)

open class EventLogger {
    open fun logEvent(origin: String, name: String, params: Bundle?) {}
}

open class EventService(@JvmField val runtime: ServiceRuntime? = null) {
    private val scheduler = RuntimeScheduler()
    fun scheduler(): RuntimeScheduler = scheduler
}

class LogEventTask(@JvmField val owner: Any?, @JvmField val name: String?, @JvmField val params: String?, @JvmField val bundle: Bundle?) : Runnable {
    override fun run() {}
}
