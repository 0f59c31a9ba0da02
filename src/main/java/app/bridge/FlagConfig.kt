package app.bridge

/** What an exit interceptor belongs to: its [container] supplies the page's current exit-intercept settings. */
class FlagConfig(@JvmField val container: Container) {
    class Container(@JvmField var exitInterceptProvider: (() -> Any?)? = null)
}
