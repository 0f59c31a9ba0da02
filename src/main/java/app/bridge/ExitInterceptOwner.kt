package app.bridge

import webclient.ExitInterceptor

/** What an exit interceptor belongs to: its [container] supplies the page's current exit-intercept settings. */
class ExitInterceptOwner(@JvmField val container: Container) {
    /**
     * The owner getter builds a fresh owner on each read. Its provider reports enabled while the
     * counter is above zero.
     */
    class Container(@JvmField var exitInterceptProvider: (() -> Any?)? = null)
}

/** The exit interceptor's settings as the page reads them: "enabled" and the "message" it shows. */
val ExitInterceptor.owner: Any
    get() = ExitInterceptOwner(ExitInterceptOwner.Container { mapOf("enabled" to (counter.get() > 0), "message" to message) })
