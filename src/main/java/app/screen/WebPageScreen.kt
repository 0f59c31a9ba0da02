/*
 * Hosts one URL in a WebView as a Voyager screen. Content reads the navigators and file chooser
 * from composition locals and takes MainViewModel from the context's ViewModelStore. It also keeps
 * one WebScreenModel per screen across recompositions. Three effects connect these pieces: the
 * chooser is attached to the model, page-state changes go to the view model, and reload requests
 * go to the model.
 */
package app.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.bridge.WebReloadBus
import app.callbacks.DomainRepository
import app.recovery.LocalWebFileChooser
import app.route.LocalAppNavigator
import app.route.LocalRouteResolver
import app.startup.MainViewModel
import app.startup.WebScreenModel
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

// 描述：WebPageScreen 是承载单个 WebView 页面的 Voyager Screen
class WebPageScreen(private val url: String) : Screen {

    /**
     * The key is computed once, when the screen is constructed.
     */
    override val key: String = DomainRepository.uniqueKey(this)

    @Composable
    override fun Content() {
        val context = LocalContext.current
        val navigator = LocalAppNavigator.current
        val routeResolver = LocalRouteResolver.current
        val webFileChooser = LocalWebFileChooser.current
        val voyagerNavigator = LocalNavigator.currentOrThrow
        // The cast throws if the context is not a ViewModelStoreOwner, and every screen using that
        // owner gets the same MainViewModel.
        val viewModel: MainViewModel = viewModel<MainViewModel>(viewModelStoreOwner = context as ViewModelStoreOwner)
        val pageState by viewModel.currentPage.collectAsState()
        val reloadBus by WebReloadBus.events.collectAsState()

        // The factory runs only when the screen model is first created, so the url and locals
        // captured at that point are the ones kept.
        val webPageModel = rememberScreenModel {
            WebScreenModel(
                context,
                url,
                navigator,
                routeResolver,
                webFileChooser
            )
        }

        // SideEffect runs after every successful composition, so the attachment is renewed each
        // time.
        SideEffect { webFileChooser.attach(webPageModel) }

        // The effect restarts whenever pageState changes, which cancels any call still running for
        // the previous state.
        LaunchedEffect(pageState) {
            viewModel.onPageChanged(pageState, routeResolver, voyagerNavigator, this@WebPageScreen, webPageModel)
        }

        // 处理 WebReloadBus 发来的重新加载请求
        LaunchedEffect(reloadBus?.id) {
            // Keying on the request id means a request with the same id is not handled twice, and
            // a null event does nothing.
            val req = reloadBus ?: return@LaunchedEffect
            webPageModel.handleReloadRequest(req, routeResolver)
        }

        Surface(
            color = MaterialTheme.colorScheme.background,
            modifier = Modifier.fillMaxSize()
        ) {
            WebPageContainer(webPageModel)
        }
    }
}
