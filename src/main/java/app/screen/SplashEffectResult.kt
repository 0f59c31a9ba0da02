package app.screen

import androidx.compose.runtime.DisposableEffectResult

/** What the compose splash's DisposableEffect (app.host.DispatchLambda kind 12) returns; leaving holds nothing to undo. */
class SplashEffectResult : DisposableEffectResult {
    /**
     * Entering the effect registers nothing, so there is nothing to release.
     */
    override fun dispose() {}
}
