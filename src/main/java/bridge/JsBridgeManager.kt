package bridge

import android.content.Context
import androidx.core.view.ViewCompat
import app.bridge.AppJsBridge
import app.bridge.BridgeRequestHandler
import app.bridge.BridgeSession
import app.bridge.FreshTokenSaver
import app.bridge.ImageSaveBridgeCall
import app.bridge.NativeActionHandler
import app.bridge.WebBridge
import app.bridge.bridgeSuspendAppInfo
import app.bridge.bridgeSuspendExitIntercept
import app.bridge.bridgeSuspendInsets
import app.bridge.bridgeSuspendTrimQueue
import app.bridge.checkApkUpgrade
import app.bridge.updateApk
import app.events.ActionTask
import app.route.AppNavigator
import com.welvitra.come.model.BridgeCode
import com.welvitra.come.model.BridgeMessage
import com.welvitra.come.model.BridgeMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.jvm.internal.CallableReference
import webclient.ExitInterceptor
import webview.BridgeWebView

/**
 * Builds the page's bridge for one WebView: the WebBridge and its BridgeSession, the native actions
 * (each named after the function that serves it) and the JavaScript interface ("ComeAppBridge")
 * the page posts its messages to, and the WebView's insets listener that keeps the session's insets.
 * The screen sets the navigator, the extra handlers and the exit-intercept callbacks.
 */
class JsBridgeManager(context: Context, webView: BridgeWebView) {
    /**
     * SupervisorJob keeps one failing handler from cancelling the others; Main runs every handler
     * on the UI thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val session = BridgeSession(context, scope)
    val bridge = WebBridge(webView, scope)

    /**
     * Kept on the session, so the handlers see the navigator the screen sets.
     */
    var navigator: AppNavigator?
        get() = session.navigator
        set(value) {
            session.navigator = value
        }
    var handlers: List<Any> = emptyList()
    var onSetIntercept: ((Map<String, Any?>) -> Unit)? = null
    var onClearIntercept: (() -> Unit)? = null
    var onConfirmExitApp: (() -> Unit)? = null

    init {
        // The session gets its bridge before any handler is registered or can run.
        session.bridge = bridge
        val native = NativeActionHandler(session)
        val images = ImageSaveBridgeCall(session)
        on("getFreshToken") { BridgeRequestHandler.getFreshToken() }
        on("getHostAndPort") { BridgeRequestHandler.getHostAndPort() }
        on("getFcmToken") { BridgeRequestHandler.getFcmToken() }
        on("getAfId") { BridgeRequestHandler.getAfId() }
        on("getFbChannelParams") { BridgeRequestHandler.getFbChannelParams() }
        on("getAppInfo") { BridgeRequestHandler.getAppInfo() }
        on("getAccessToken") { BridgeRequestHandler.getAccessToken() }
        on("getPrefixedDeviceId") { BridgeRequestHandler.getPrefixedDeviceId() }
        on("getAnalyticsInfo") { BridgeRequestHandler.getAnalyticsInfo() }
        on("getAuthState") { BridgeRequestHandler.getAuthState() }
        on("getEmptyString") { BridgeRequestHandler.getEmptyString() }
        on("handleUnit") { BridgeRequestHandler.handleUnit() }
        // A payload that is not a String fails the cast and is answered with an error reply.
        on("saveFreshToken") { FreshTokenSaver.saveFreshToken(it as String) }
        on("saveAccessToken") { FreshTokenSaver.saveAccessToken(it as String) }
        on("shareContent") { native.shareContent(it) }
        on("openLink") { native.openLink(it) }
        on("openInternal") { native.openInternal(it) }
        on("addToMessageQueue") { native.addToMessageQueue(it) }
        on("login") { native.login(it) }
        on("readAssetJson") { native.readAssetJson(it) }
        on("trackEvent") { native.trackEvent(it) }
        on("saveImageToGallery") { images.saveImageToGallery(it) }
        on("collectRiskInfo") { images.collectRiskInfo(it) }
        on("bridgeSuspendInsets") { bridgeSuspendInsets(session) }
        on("bridgeSuspendTrimQueue") { bridgeSuspendTrimQueue(session) }
        on("bridgeSuspendAppInfo") { bridgeSuspendAppInfo(session) }
        // The screen hands over the interceptor's bound methods: their receiver is the interceptor.
        on("bridgeSuspendExitIntercept") { bridgeSuspendExitIntercept((onSetIntercept as CallableReference).boundReceiver as ExitInterceptor) }
        @Suppress("UNCHECKED_CAST")
        on("onSetIntercept") { onSetIntercept?.invoke(it as Map<String, Any?>) }
        on("onClearIntercept") { onClearIntercept?.invoke() }
        on("onConfirmExitApp") { onConfirmExitApp?.invoke() }
        on("updateApk") { updateApk(session, bridge, it) }
        on("checkApkUpgrade") { checkApkUpgrade(bridge, it) }
        // Added after every handler is registered, so the page's first messages find their
        // actions.
        webView.addJavascriptInterface(AppJsBridge(bridge), "ComeAppBridge")
        ViewCompat.setOnApplyWindowInsetsListener(webView, ActionTask(1, webView, session))
    }

    /** Registers [action]: a request runs [serve] on its payload and is answered with its result or error. */
    private fun on(action: String, serve: suspend (Any?) -> Any?) {
        bridge.registerHandler(action) { message, replyTo, _ ->
            val request = message as BridgeMessage
            scope.launch {
                val reply = try {
                    val result = serve(request.payload)
                    // A Unit result becomes a null payload, so actions with no value reply without
                    // one.
                    BridgeMessage(request.id, "response", action, result.takeUnless { it == Unit }, meta(request))
                } catch (e: Exception) {
                    val error = mapOf("code" to BridgeCode.HANDLER_ERROR.code, "message" to (e.message ?: e.toString()))
                    BridgeMessage(request.id, "error", action, error, meta(request))
                }
                // Events reach the handler without a bridge to answer through: they get no reply.
                (replyTo as WebBridge?)?.dispatch(reply)
            }
        }
    }

    /**
     * ts is when the reply was made; replyTo ties the reply to the request's id.
     */
    private fun meta(request: BridgeMessage) = BridgeMeta(System.currentTimeMillis(), "native", request.id)
}
