/*
 * Holds the state of one Voyager screen that shows a web page. It builds a bridge-enabled WebView,
 * turns its client callbacks into updates of a MutableStateFlow of WebScreenState, and the UI
 * reads that flow through uiState. Page start, finish, progress and full-screen events change that
 * state and the loading-page timing. Renderer crashes, domain switches, silent blank-screen
 * rebuilds and reload requests can all end in rebuildWebView, which builds a new view on a target
 * URL, bumps rebuildCountFlow and destroys the old view. The helper objects get lambdas that read
 * webView, currentUrl and the retry flags when they are called, so they see the current instance
 * after each rebuild. The init block must run after every field is set, because buildWebView reads
 * webViewBuilder and both client objects.
 */
package app.startup

import app.bridge.Analytics
import app.bridge.AppJsBridge
import bridge.JsBridgeManager
import bridge.PageTracker

import monitor.WebLifecycleMonitor

import app.route.AppNavigator
import navigation.RouteMapper

import app.web.UrlUtils

import app.recovery.SilentRebuildController
import webclient.ChromeCallbacks
import webclient.ChromeClient
import app.recovery.DomainSwitchController
import app.recovery.WebEntryInfo
import webclient.ExitInterceptor
import app.recovery.WebViewDelegates
import app.recovery.AppWebViewClient
import app.recovery.WebFileChooser
import app.recovery.WebViewBuilder
import app.recovery.WebContentRevealer

import webview.BridgeWebView

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.bridge.WebReloadRequest
import app.callbacks.DomainRepository
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONObject

class WebScreenModel(
    context: Context,
    initialUrl: String,
    appNavigator: AppNavigator,
    routeMapper: RouteMapper,
    initialWebFileChooser: WebFileChooser,
) : ScreenModel {

    val initialUrl: String = initialUrl

    val appNavigator: AppNavigator = appNavigator

    val routeMapper: RouteMapper = routeMapper

    /**
     * Writers go through state.update, so a callback that copies one field does not overwrite
     * fields another callback just changed; outside code should read uiState.
     */
    val state: MutableStateFlow<WebScreenState> =
        MutableStateFlow(WebScreenState(0f, false, WebPageIdle, false, null))

    /**
     * Goes up by one on each rebuildWebView and is exposed as rebuildCountFlow, so observers can
     * tell that webView now refers to a new instance.
     */
    private val rebuildCounter: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Set to the tracked URL by buildWebView, to each started page's URL and to a domain fallback
     * URL; it is the target when a crashed renderer is rebuilt.
     */
    var currentUrl: String = initialUrl

    /**
     * rebuildWebView clears both recovery flags; isRecovering is also cleared when a page finishes
     * or commits visible, and the lifecycle monitor reads both through lambdas.
     */
    var isRebuilding = false

    var isRecovering = false

    /**
     * Counts renderer crashes of the current view; only a finished or visibly committed page sets
     * it back to zero, a rebuild does not.
     */
    var retryCount = 0

    var webFileChooser: WebFileChooser = initialWebFileChooser

    val uiState: StateFlow<WebScreenState> = state.asStateFlow()

    val rebuildCountFlow: StateFlow<Int> = rebuildCounter.asStateFlow()

    /**
     * Assigned in init and again on each rebuild; the lambdas below capture this property rather
     * than its value, so they follow the replacement.
     */
    lateinit var webView: BridgeWebView

    /**
     * Set while a full-screen custom view is shown and cleared by hideFullScreenCustomView before
     * the callback is notified.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Zero only before the first build, which lets buildWebView label that build "initial" and
     * every later one "rebuild".
     */
    private var loadCount = 0

    /**
     * Points at the bridge manager of the most recently built view; handleExitBack sends events
     * through it.
     */
    var bridgeManager: JsBridgeManager? = null

    /**
     * The same list object is handed to every view built, through webViewBuilder.
     */
    private val jsBridgeHandlers = ArrayList<Any>()

    private val exitInterceptor: ExitInterceptor = ExitInterceptor(context, screenModelScope, { webView })

    private val entryTrace: WebEntryInfo = WebEntryInfo(context, initialUrl)

    private val lifecycleMonitor: WebLifecycleMonitor = WebLifecycleMonitor(
        screenModelScope,
        { webView },
        { currentUrl },
        { retryCount },
        { isRebuilding },
        ::webTraceProperties,
        { isRecovering },
    )

    val pageViewTracker: PageTracker = PageTracker(screenModelScope, ::webTraceProperties, { currentUrl })

    /**
     * Its fallback callback reloads in the same view through loadFallbackUrl, while its rebuild
     * callback builds a new view with the reason "domain_switch".
     */
    val domainSwitcher: DomainSwitchController = DomainSwitchController(
        screenModelScope,
        { null },
        { null },
        { webView },
        { DomainRepository.nextHealthyDomain() },
        ::logWebViewSnapshot,
        ::loadFallbackUrl,
        ::showDomainSwitchLoading,
        ::showUnknownLoadError,
        ::showNetworkError,
        pageViewTracker::trackDomainSwitch,
        ::rebuildForDomainSwitch,
    )

    /**
     * Treats the page as failed when the current load state is an Error; its callbacks lead either
     * to a "silent_rebuild" or to showUnknownLoadError.
     */
    val blankScreenGuard: SilentRebuildController = SilentRebuildController(
        screenModelScope,
        initialUrl,
        entryTrace,
        pageViewTracker,
        { webView },
        { currentUrl },
        { uiState.value.loadState is Error },
        ::logWebViewSnapshot,
        domainSwitcher::shouldSwitchDomainForFailedUrl,
        domainSwitcher::switchCurrentDomain,
        ::onSilentRebuildRequested,
        ::onWhiteScreenErrorRequested,
    )

    /**
     * One client instance serves every view, because webViewBuilder returns this field through its
     * provider; the navigator is set after construction.
     */
    val webViewClient: AppWebViewClient = AppWebViewClient(
        WebViewDelegates(
            { webView },
            { AppJsBridge(webView.jsBridgeManager.bridge) },
            ::logWebViewSnapshot,
            ::onWebPageStarted,
            ::onWebPageFinished,
            ::onWebPageCommitVisible,
            domainSwitcher::handleLoadError,
            WebViewCallbackAdapter(3, this, WebScreenModel::class.java, "onMainFrameLoadError", "onMainFrameLoadError(Ljava/lang/String;ILjava/lang/String;)V", 0, 2),
            ::onMainFrameHttpError,
            ::onWebSslError,
            ::onWebRenderProcessGone,
        )
    ).apply {
        this.navigator = appNavigator
    }

    /**
     * The file chooser is read through a lambda, so reassigning webFileChooser affects the views
     * that already exist.
     */
    val chromeClientHandler: ChromeClient = ChromeClient(
        ChromeCallbacks(
            ::logWebViewSnapshot,
            ::onWebProgressChanged,
            ::onShowFullScreenCustomView,
            ::onHideFullScreenCustomView,
            { webFileChooser },
        )
    )

    private val webViewBuilder: WebViewBuilder = WebViewBuilder(
        context,
        appNavigator,
        jsBridgeHandlers,
        exitInterceptor,
        { webViewClient },
        { chromeClientHandler },
        pageViewTracker,
        entryTrace,
        ::webTraceProperties,
    )

    /**
     * Builds the first view, then decides whether to schedule the startup blank-screen check. Only
     * a recovery launch whose initial URL lacks "_wr=1" schedules it, and that check runs 3500 ms
     * later.
     */
    init {
        webView = buildWebView(initialUrl)
        val trace = entryTrace
        Log.i(TAG, "WebScreenModel.init initialUrl=$initialUrl entrySource=${trace.entrySource} entryRoute=${trace.entryRoute} entryRawRoute=${trace.entryRawRoute} entryRouteReason=${trace.entryRouteReason} entryFlags=${trace.entryFlags} processAgeMs=${trace.msSinceAppStart} lastTopUrl=${trace.lastTopUrl} highRisk=${trace.isRecoveryLaunch} recentRendererGone=${trace.recentRendererGone} recentRendererGoneAgeMs=${trace.msSinceRendererGone}")
        if (!trace.isRecoveryLaunch) {
            Log.i(TAG, "startupBlankGuard skip reason=notHighRisk entrySource=${trace.entrySource} processAgeMs=${trace.msSinceAppStart} lastTopUrl=${trace.lastTopUrl} recentRendererGone=${trace.recentRendererGone} recentRendererGoneAgeMs=${trace.msSinceRendererGone}")
        } else if (initialUrl.contains("_wr=1")) {
            Log.i(TAG, "startupBlankGuard skip reason=alreadyRecovered initialUrl=$initialUrl")
        } else {
            Log.i(TAG, "startupBlankGuard schedule delayMs=$STARTUP_BLANK_GUARD_DELAY_MS entrySource=${trace.entrySource} entryRoute=${trace.entryRoute} entryFlags=${trace.entryFlags} processAgeMs=${trace.msSinceAppStart} lastTopUrl=${trace.lastTopUrl} recentRendererGone=${trace.recentRendererGone} recentRendererGoneAgeMs=${trace.msSinceRendererGone}")
            // The generation is read when the check is scheduled, not after the delay, and that
            // earlier value is what checkStartupBlank receives.
            val generation = blankScreenGuard.currentGeneration
            screenModelScope.launch {
                delay(STARTUP_BLANK_GUARD_DELAY_MS)
                blankScreenGuard.checkStartupBlank(generation)
            }
        }
    }

    /**
     * Returns a new JSONObject on every call, so callers can add their own stage fields without
     * affecting other events. Null trace values become empty strings, and a missing renderer-gone
     * age becomes -1.
     */
    fun webTraceProperties(): JSONObject {
        val trace = entryTrace
        val properties = JSONObject()
        properties.put("entry_source", trace.entrySource)
        properties.put("entry_route", trace.entryRoute)
        properties.put("entry_raw_route", trace.entryRawRoute ?: "")
        properties.put("entry_route_reason", trace.entryRouteReason ?: "")
        properties.put("entry_flags", trace.entryFlags)
        properties.put("process_age_ms", trace.msSinceAppStart)
        properties.put("initial_url", trace.initialUrl)
        properties.put("last_top_url", trace.lastTopUrl ?: "")
        properties.put("is_high_risk_startup", trace.isRecoveryLaunch)
        properties.put("has_recent_renderer_gone", trace.recentRendererGone)
        properties.put("recent_renderer_gone_age_ms", trace.msSinceRendererGone ?: -1L)
        properties.put("webview_version", trace.webViewVersion)
        return properties
    }

    /**
     * Logs the view synchronously and again from a Runnable posted to the view, so the two lines
     * show its URL, history and progress before and after already queued work runs.
     */
    fun logWebViewSnapshot(stage: String, webView: WebView?, extra: String) {
        if (webView == null) {
            Log.i(TAG, "$stage view=null $extra")
            return
        }
        var history: String? = null
        // A failure while reading the back-forward list only leaves history null, so the snapshot
        // is still logged; the posted second read has no such guard.
        try {
            val currentItem = webView.copyBackForwardList().currentItem
            if (currentItem != null) {
                history = currentItem.url
            }
        } catch (ignored: Exception) {
        }
        val time = System.currentTimeMillis()
        val url = webView.url
        val originalUrl = webView.originalUrl
        val progress = webView.progress
        val isWebViewAttach = webView.isAttachedToWindow
        Log.i(TAG, "$stage ts=$time url=$url original=$originalUrl history=$history progress=$progress attached=$isWebViewAttach extra=$extra")
        webView.post {
            val afterItem = webView.copyBackForwardList().currentItem
            Log.i(TAG, "$stage after=post ts=${System.currentTimeMillis()} url=${webView.url} original=${webView.originalUrl} history=${afterItem?.url} progress=${webView.progress} attached=${webView.isAttachedToWindow}")
        }
    }

    /**
     * Creates, wires and loads a view, recording analytics before creation, after creation, before
     * the load and after it. It does not assign webView; the caller does. It publishes
     * bridgeManager and currentUrl only after loadUrl returns.
     */
    fun buildWebView(loadUrl: String): BridgeWebView {
        // For example, the call from init sees loadCount 0 and reports "initial"; every later call
        // sees 1 or more and reports "rebuild".
        val reasonText = if (loadCount == 0) "initial" else "rebuild"
        loadCount++
        val builder = webViewBuilder
        val exitInterceptor = builder.exitInterceptor
        val traceProperties = builder.traceProperties
        val createStart = traceProperties()
        createStart.put("stage", "create_start")
        createStart.put("load_url", loadUrl)
        createStart.put("reason", reasonText)
        Analytics.track("webview_instance_lifecycle", createStart)
        val newWebView = BridgeWebView(builder.context)
        // The identity hash labels this instance in each lifecycle event and lets rebuild events
        // pair the old and new views.
        val webViewHash = System.identityHashCode(newWebView)
        val nativeCreated = traceProperties()
        nativeCreated.put("stage", "native_webview_created")
        nativeCreated.put("load_url", loadUrl)
        nativeCreated.put("reason", reasonText)
        nativeCreated.put("webview_hash", webViewHash)
        Analytics.track("webview_instance_lifecycle", nativeCreated)
        newWebView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The web client and the bridge wiring are set before loadUrl, so the first navigation
        // already reports to this model and can reach the exit interceptor.
        newWebView.webViewClient = builder.webViewClientProvider()
        newWebView.jsBridgeManager.navigator = builder.navigator
        newWebView.jsBridgeManager.handlers = builder.bridgeHandlers
        newWebView.jsBridgeManager.onSetIntercept = exitInterceptor::setIntercept
        newWebView.jsBridgeManager.onClearIntercept = exitInterceptor::clear
        newWebView.jsBridgeManager.onConfirmExitApp = exitInterceptor::confirmExitApp
        val jsBridgeManager = newWebView.jsBridgeManager
        newWebView.webChromeClient = builder.chromeClientProvider()
        val normalizedUrl = UrlUtils.normalizeUrl(loadUrl)
        // The page tracker turns the normalized URL into the URL that is actually loaded, and that
        // URL also becomes currentUrl.
        val trackUrl: String = builder.pageTracker.buildTrackUrl(normalizedUrl)
        val beforeLoad = traceProperties()
        beforeLoad.put("stage", "load_url_before")
        beforeLoad.put("load_url", loadUrl)
        beforeLoad.put("normalized_url", normalizedUrl)
        beforeLoad.put("track_url", trackUrl)
        beforeLoad.put("reason", reasonText)
        beforeLoad.put("webview_hash", webViewHash)
        Analytics.track("webview_instance_lifecycle", beforeLoad)
        val trace = builder.entryTrace
        Log.i(TAG, "initialLoad initialUrl=$loadUrl normalizedUrl=$normalizedUrl trackUrl=$trackUrl entrySource=${trace.entrySource} entryRoute=${trace.entryRoute} entryRawRoute=${trace.entryRawRoute} entryRouteReason=${trace.entryRouteReason} entryFlags=${trace.entryFlags} processAgeMs=${trace.msSinceAppStart} lastTopUrl=${trace.lastTopUrl} highRisk=${trace.isRecoveryLaunch} recentRendererGone=${trace.recentRendererGone} recentRendererGoneAgeMs=${trace.msSinceRendererGone} webViewVersion=${trace.webViewVersion}")
        newWebView.loadUrl(trackUrl)
        val afterLoad = traceProperties()
        afterLoad.put("stage", "load_url_after")
        afterLoad.put("load_url", loadUrl)
        afterLoad.put("normalized_url", normalizedUrl)
        afterLoad.put("track_url", trackUrl)
        afterLoad.put("reason", reasonText)
        afterLoad.put("webview_hash", webViewHash)
        Analytics.track("webview_instance_lifecycle", afterLoad)
        bridgeManager = jsBridgeManager
        currentUrl = trackUrl
        return newWebView
    }

    /**
     * Clears the stored callback before anything else, so a nested call made from
     * onCustomViewHidden finds nothing and returns early. It also returns early when no view and
     * no callback are present. A callback exception is logged and not rethrown.
     */
    fun hideFullScreenCustomView(notifyCallback: Boolean) {
        val oldCallback = customViewCallback
        customViewCallback = null
        if (state.value.fullScreenCustomView == null && oldCallback == null) {
            return
        }
        state.update { old ->
            old.copy(fullScreenCustomView = null)
        }
        if (notifyCallback) {
            val error = runCatching {
                oldCallback?.onCustomViewHidden()
            }.exceptionOrNull()
            if (error != null) {
                Log.w(TAG, "hideFullScreenCustomView callback failed: ${error.message}", error)
            }
        }
    }

    /**
     * Pairs each loading-page view event with one duration event, using the start time kept on the
     * tracker. A second visible call while a start is stored is ignored, and so is a hidden call
     * when nothing was started.
     */
    fun trackLoadingPage(visible: Boolean) {
        var pageUrl = currentUrl
        if (pageUrl.isEmpty()) {
            // An empty currentUrl falls back to the view's URL, and then to the initial URL.
            pageUrl = webView.url ?: initialUrl
        }
        val url = UrlUtils.normalizeUrl(pageUrl)
        val tracker = pageViewTracker
        if (visible) {
            if (tracker.loadingPageStartMs == null) {
                tracker.loadingPageStartMs = System.currentTimeMillis()
                val properties = tracker.baseProperties()
                properties.put("trace_id", tracker.traceId)
                properties.put("url", url)
                PageTracker.track("loading_page_view", properties)
            }
        } else {
            val startMs = tracker.loadingPageStartMs
            if (startMs != null) {
                tracker.loadingPageStartMs = null
                val elapsed = System.currentTimeMillis() - startMs
                // For example, a start at 10,000 ms and an end at 12,500 ms gives 2.5 seconds; a
                // negative difference caused by a clock change counts as 0.
                val stayDuration = (if (elapsed < 0L) 0L else elapsed) / 1000.0
                val properties = tracker.baseProperties()
                properties.put("trace_id", tracker.traceId)
                properties.put("url", url)
                properties.put("stay_duration", stayDuration)
                PageTracker.track("loading_page_duration", properties)
            }
        }
    }

    /**
     * Closes any full-screen view first and notifies its callback, because the custom view belongs
     * to the old instance. The old view's state is recorded before it is replaced. The blank-guard
     * flags and recovery flags are cleared before the new view is built. retryCount is left
     * unchanged, so renderer crashes keep counting across rebuilds.
     */
    fun rebuildWebView(targetUrl: String, reason: String) {
        hideFullScreenCustomView(true)
        val oldWebView = webView
        lifecycleMonitor.reset()
        val requested = webTraceProperties()
        requested.put("stage", "requested")
        requested.put("reason", reason)
        requested.put("target_url", targetUrl)
        requested.put("old_webview_hash", System.identityHashCode(oldWebView))
        requested.put("old_url", oldWebView.url ?: "")
        requested.put("old_original_url", oldWebView.originalUrl ?: "")
        requested.put("old_progress", oldWebView.progress)
        requested.put("retry_count", retryCount)
        Analytics.track("webview_rebuild", requested)
        // Both guard flags describe the old instance and are cleared before the new view starts
        // loading.
        blankScreenGuard.rendererGone = false
        blankScreenGuard.loadFailed = false
        isRebuilding = false
        isRecovering = false
        Log.i(TAG, "rebuildWebView reason=$reason oldHash=${System.identityHashCode(oldWebView)} target=$targetUrl")
        val newWebView = buildWebView(targetUrl)
        webView = newWebView
        val created = webTraceProperties()
        created.put("stage", "new_webview_created")
        created.put("reason", reason)
        created.put("target_url", targetUrl)
        created.put("old_webview_hash", System.identityHashCode(oldWebView))
        created.put("new_webview_hash", System.identityHashCode(newWebView))
        created.put("retry_count", retryCount)
        Analytics.track("webview_rebuild", created)
        rebuildCounter.update { it + 1 }
        val currentWebView = { webView }
        // Launching on Dispatchers.Main queues the destroy instead of running it inline. The
        // identity check reads webView when the coroutine runs, so an instance that is current
        // again at that point is not destroyed.
        screenModelScope.launch(Dispatchers.Main) {
            // the replaced WebView is released once the new one has taken its place
            if (currentWebView() !== oldWebView) {
                oldWebView.destroy()
            }
        }
    }

    private fun rebuildForDomainSwitch(url: String) {
        rebuildWebView(url, "domain_switch")
    }

    private fun onSilentRebuildRequested(url: String) {
        rebuildWebView(url, "silent_rebuild")
    }

    private fun onWhiteScreenErrorRequested(url: String, reason: String) {
        Log.w(TAG, "onWhiteScreenErrorRequested url=$url reason=$reason")
        showUnknownLoadError()
    }

    /**
     * Sets currentUrl before loading, so a rebuild or monitor that reads it before onPageStarted
     * already sees the fallback URL.
     */
    private fun loadFallbackUrl(url: String) {
        currentUrl = url
        webView.loadUrl(url)
    }

    private fun showDomainSwitchLoading() {
        Log.w(TAG, "showDomainSwitchLoading state=${uiState.value}")
    }

    private fun showUnknownLoadError() {
        Log.w(TAG, "showUnknownLoadError state=${uiState.value}")
    }

    private fun showNetworkError() {
        Log.w(TAG, "showNetworkError state=${uiState.value}")
    }

    /**
     * Switches the state to LOADING with the progress bar shown and starts the loading-page timer;
     * a repeated start while the timer runs adds no second view event.
     */
    private fun onWebPageStarted(
        webView: WebView, url: String
    ) {
        currentUrl = url
        state.update { it.copy(loadState = WebLoadState.LOADING, isProgressVisible = true) }
        trackLoadingPage(true)
        Log.v(TAG, "onPageStarted url=${url}")
    }

    /**
     * Resets the crash count and recovery flag, returns to idle, and then shows content only if
     * the finished view is still current before the loading-page timer is closed.
     */
    private fun onWebPageFinished(
        webView: WebView, url: String
    ) {
        Log.v(TAG, "onPageFinished url=${url}")
        retryCount = 0
        isRecovering = false
        state.update { it.copy(loadState = WebPageIdle, isProgressVisible = false) }
        showContent(webView, "page_finished")
        trackLoadingPage(false)
    }

    /**
     * A visible commit counts as recovery just as a finish does. Revealing runs in
     * screenModelScope, so it is cancelled together with the model.
     */
    private fun onWebPageCommitVisible(
        webView: WebView, url: String
    ) {
        retryCount = 0
        isRecovering = false
        Log.i(TAG, "onPageCommitVisible reset retryCount=${retryCount} url=${url}")
        screenModelScope.launch { WebContentRevealer(webView, this@WebScreenModel, System.identityHashCode(webView)).reveal() }
    }

    private fun onMainFrameLoadError(url: String, errorCode: Int, description: String) {
        Log.i(TAG, "onReceivedError url=${url} code=${errorCode} desc=${description} state=${uiState.value}")
    }

    private fun onMainFrameHttpError(url: String, statusCode: Int) {
        Log.i(TAG,
            "onMainFrameHttpError url=$url statusCode=$statusCode state=${uiState.value} entrySource=${entryTrace.entrySource} entryRawRoute=${entryTrace.entryRawRoute} entryFlags=${entryTrace.entryFlags} processAgeMs=${entryTrace.msSinceAppStart} lastTopUrl=${entryTrace.lastTopUrl} recentRendererGone=${entryTrace.recentRendererGone} recentRendererGoneAgeMs=${entryTrace.msSinceRendererGone}"
        )
    }

    private fun onWebSslError(url: String, primaryError: Int?) {
        Log.i(TAG, "onWebSslError url=${url} primaryError=${primaryError} state=${uiState.value}")
    }

    /**
     * The current-view flag passed on is recomputed as renderer === webView rather than taken from
     * isCurrentView.
     */
    private fun onWebRenderProcessGone(
        renderer: WebView?,
        didCrash: Boolean?,
        rendererPriorityAtExit: Int?,
        isCurrentView: Boolean,
    ) {
        logWebViewSnapshot("onRenderProcessGone", renderer, "didCrash=$didCrash priority=$rendererPriorityAtExit isCurrentView=$isCurrentView retryCount=${retryCount}")
        // Records the renderer-gone time, tracks webview_render_gone and marks the current view's error.
        RenderGoneAdapter(4, this, WebScreenModel::class.java, "onWebRenderProcessGone", "onWebRenderProcessGone(Landroid/webkit/WebView;Ljava/lang/Boolean;Ljava/lang/Integer;Z)V", 0)(renderer, didCrash, rendererPriorityAtExit, renderer === webView)
        // A crash from a view that was already replaced is logged and reported, but it does not
        // start a rebuild.
        if (renderer !== webView) {
            return
        }
        // retryCount grows with each crash of the current view and is only reset by onPageFinished
        // or onPageCommitVisible, so consecutive crashes before any page loads keep counting up.
        // Past MAX_RENDER_GONE_REBUILDS of them the page stays on its error state, for a manual retry.
        retryCount++
        if (retryCount > MAX_RENDER_GONE_REBUILDS) return
        // With MAX_RENDER_GONE_REBUILDS at 3, the first three crashes before any page loads each
        // rebuild on currentUrl; the fourth raises retryCount to 4 and stops.
        rebuildWebView(currentUrl, "render_gone")
    }

    private fun onWebProgressChanged(newProgress: Int) {
        // Clamps before scaling, so 150 becomes 1.0, 42 becomes 0.42 and -5 becomes 0.0.
        val progress = newProgress.coerceIn(0, 100) / 100f
        state.update { old ->
            old.copy(loadingProgress = progress)
        }
    }

    /**
     * The callback is kept so a later hide, from the page or from rebuildWebView, can tell the
     * WebView that the custom view is gone.
     */
    private fun onShowFullScreenCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        customViewCallback = callback
        state.update { old ->
            old.copy(fullScreenCustomView = view)
        }
    }

    private fun onHideFullScreenCustomView() {
        hideFullScreenCustomView(true)
    }

    /** Web pages the page opened natively above itself; back closes the top one first. */
    val nativePages = ArrayList<String>()

    /** Shows the page content when [webView] is still the current view. */
    fun showContent(webView: WebView, reason: String) {
        // Ignores calls about a view that has already been replaced, for example a late
        // onPageFinished from the instance a rebuild left behind.
        if (webView !== this.webView) return
        Log.i(TAG, "showContent reason=$reason hash=${System.identityHashCode(webView)}")
        state.update { it.copy(isWebContentVisible = true) }
    }

    /** A back press at the root: handed to the page while it intercepts exit, else [onUnhandled]. */
    fun handleExitBack(onUnhandled: () -> Unit) {
        // A counter of zero means the page has no exit intercept set, so the back press goes to
        // onUnhandled; otherwise the page receives an onExitIntercept event with the interceptor's
        // message.
        if (exitInterceptor.counter.get() == 0) {
            onUnhandled()
            return
        }
        bridgeManager?.bridge?.sendEvent("onExitIntercept", exitInterceptor.message)
    }

    /** An admin reload or reset: the WebView is rebuilt on the request's entry URL, or on the current one. */
    fun handleReloadRequest(request: WebReloadRequest, routeMapper: RouteMapper) {
        // Picks the request's entry URL first, then currentUrl, then initialUrl when currentUrl is
        // empty; the request's reason becomes the rebuild reason.
        val target = request.entryUrl ?: currentUrl.ifEmpty { initialUrl }
        Log.i(TAG, "handleReloadRequest id=${request.id} reason=${request.reason} target=$target")
        rebuildWebView(target, request.reason)
    }

    private companion object {
        const val TAG = "webTrace"
        const val STARTUP_BLANK_GUARD_DELAY_MS = 3500L
        const val MAX_RENDER_GONE_REBUILDS = 3
    }
}
