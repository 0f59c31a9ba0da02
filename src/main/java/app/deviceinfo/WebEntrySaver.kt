/*
 * Depending on kind, either records how the web entry was resolved in AppStores.store or waits for
 * the splash screen while a blank-screen guard runs. Kind 0 needs entry and writes the source,
 * routes, reason and flags, then pushes the flags into the shared flow. Other kinds need
 * viewModel. Because execute extends CoroutineScope, the guard is launched as a child of the
 * caller's scope.
 */
package app.deviceinfo

import app.route.RouteResolution
import app.startup.MainViewModel
import app.startup.StartupBlankGuard
import app.stores.AppStores
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class WebEntrySaver(
    private val kind: Int,
    private val source: String,
    private val flags: Int,
    private val entry: RouteResolution? = null,
    private val rawRoute: String? = null,
    private val viewModel: MainViewModel? = null
) {
    suspend fun CoroutineScope.execute() {
        when (kind) {
            0 -> {
                // Using kind 0 without an entry throws IllegalArgumentException here.
                val resolved = requireNotNull(entry)
                val store = AppStores.store
                store.putString("web_entry_source", source)
                store.putString("web_entry_route", resolved.normalizedRoute)
                store.putString("web_entry_raw_route", rawRoute.orEmpty())
                store.putString("web_entry_route_reason", resolved.reason)
                store.prefs.edit().putInt("web_entry_flags", flags).apply()
                val key = "web_entry_flags"
                store.flows
                    .getOrPut(key) {
                        // A missing flow is seeded from prefs first; the emit below then sets it
                        // to flags either way.
                        MutableStateFlow(
                            store.prefs.getInt(key, 0)
                        )
                    }
                    .let { @Suppress("UNCHECKED_CAST") (it as MutableStateFlow<Int>) }
                    .emit(flags)
            }

            else -> {
                val appViewModel = requireNotNull(viewModel)
                // The guard runs concurrently while awaitSplash suspends, and it is cancelled once
                // awaitSplash returns normally.
                val guard = launch {
                    StartupBlankGuard(0, flags, appViewModel).invoke()
                }
                val enabled = appViewModel.guardEnabled
                appViewModel.awaitSplash(enabled, source)
                guard.cancel()
            }
        }
    }
}
