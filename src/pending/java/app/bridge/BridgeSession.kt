package app.bridge

import android.content.Context
import app.domain.DomainSwitcher
import app.route.AppNavigator
import app.startup.WebViewCallbackAdapter
import com.welvitra.come.model.Insets
import kotlinx.coroutines.CoroutineScope

/**
 * Holds per-session objects that are filled in after construction; every field starts null except
 * the empty message queue.
 */
class BridgeSession(
    val context: Context,
    val scope: CoroutineScope
) {
    var callbackRegistry: DomainSwitcher? = null
    var insets: Insets? = null
    var webSettings: AppNavigator? = null
    var sessionJob: E4.f0_2? = null
    var connection: WebViewCallbackAdapter? = null
    var bridge: WebBridge? = null
    var messageQueue: ArrayList<Any?> = arrayListOf()
}
