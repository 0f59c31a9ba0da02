package app.bridge

/** The splash screen's display settings that the compose splash logs when it appears (app.host.DispatchLambda kind 12). */
class SplashSettings(
    val mode: String,
    val preview: Boolean,
    val rgb: Int,
    val alpha: Float,
    val inverted: Boolean,
)
