package app.deviceauth2

import app.startup.MainViewModel

import kotlinx.coroutines.CoroutineScope

internal class PrewarmLambda(
    private val viewModel: MainViewModel,
    private val isFirstLaunch: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used; this only calls refresh with the stored first-launch flag and null.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.refresh(isFirstLaunch, null)
    }
}
