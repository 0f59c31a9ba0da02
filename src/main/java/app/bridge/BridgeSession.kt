/*
 * Holds the mutable state of one bridge session: the context and coroutine scope fixed at
 * construction, plus optional collaborators that start null and are attached later.
 */
package app.bridge

import android.content.Context
import app.recovery.DomainSwitchController
import app.route.AppNavigator
import app.startup.WebViewCallbackAdapter
import com.welvitra.come.model.Insets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class BridgeSession(
    val context: Context,
    val scope: CoroutineScope
) {
    var domainSwitchController: DomainSwitchController? = null
    var insets: Insets? = null
    var navigator: AppNavigator? = null
    var sessionJob: Job? = null
    var webViewCallbacks: WebViewCallbackAdapter? = null
    var bridge: WebBridge? = null
    /**
     * Starts empty and is replaced or filled by callers.
     */
    var messageQueue: ArrayList<Any?> = arrayListOf()
}
