package app.bridge

import webclient.ExitInterceptor

/** What an exit interceptor belongs to: its [container] supplies the page's current exit-intercept settings. */
class FlagConfig(@JvmField val container: Container) {
    class Container(@JvmField var exitInterceptProvider: (() -> Any?)? = null)
}

/** The exit interceptor's settings as the page reads them: "enabled" and the "message" it shows. */
val ExitInterceptor.owner: Any
    get() = FlagConfig(FlagConfig.Container { mapOf("enabled" to (counter.get() > 0), "message" to message) })
