/*
 * Renders one of three composable bodies chosen by an integer kind, reading arg and activity as
 * the types that kind expects. Kind 0 fires a start-route analytics probe, runs startup step 0 for
 * the view model, then provides the stores and back-press handler around AppContent. Kind 1 wraps
 * a ColumnScope lambda in a padded full-size Column. Any other kind passes a ScreenState's state
 * and a plain composable to ScreenHost. A mismatched arg or activity type throws
 * ClassCastException at the cast.
 */
package app.deviceinfo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import app.startup.MainViewModel
import app.stores.AppLocals
import app.stores.AppStores
import app.ui.AppContent
import app.ui.ScreenHost
import app.ui.ScreenState
import app.recovery.RecoveryLocals
import com.welvitra.dynamicdisk.MainActivity

@Composable
internal fun ComposeContent(
    kind: Int,
    arg: Any?,
    activity: Any?
) {
    when (kind) {
        0 -> {
            // Kind 0 needs a String route in arg and a MainActivity in activity; anything else
            // fails composition here.
            val startRoute = arg as String
            val activityRef = activity as MainActivity
            // Keyed on the start route, so the analytics event fires again only when the route
            // changes.
            LaunchedEffect(startRoute) {
                DomainProbe(startRoute, 0).probe()
            }
            val vm = viewModel<MainViewModel>()
            // Keyed on the view-model instance, so StartupTask step 0 (the main_view_model_ready
            // mark) runs once per view model, not on every recomposition.
            LaunchedEffect(vm) {
                StartupTask(0).run()
            }
            // Provided values are visible only to composables called inside this block, AppContent
            // included.
            CompositionLocalProvider(
                AppLocals.secureStore provides AppStores.secureStore,
                AppLocals.store provides AppStores.store,
                RecoveryLocals.backPress provides activityRef.backPressHandler
            ) {
                AppContent(
                    startRoute = startRoute,
                    vm = vm,
                    activity = activityRef
                )
            }
        }

        1 -> {
            // Kind 1 expects activity to be the column's content lambda and arg to be the
            // PaddingValues applied to the Column.
            val base = activity as @Composable ColumnScope.() -> Unit
            Column(modifier = Modifier.fillMaxSize().padding(arg as PaddingValues)) {
                base()
            }
        }

        else -> ScreenHost(
            state = (arg as ScreenState).state,
            base = activity as @Composable () -> Unit
        )
    }
}
