package app.startup

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.bridge.Analytics
import app.deviceinfo.StartupGateTimeoutLogger
import app.deviceinfo.WebEntrySaver
import app.gate.StartupGate
import app.host.DispatchLambda
import app.route.RouteResolver
import app.session.SessionBootstrap
import app.stores.AppStores
import app.user.AccessTokenStore
import app.user.DeviceIdProvider
import app.user.UserApi
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CompletableDeferred
import navigation.RouteMapper
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs the app start: the guest login (with human verification when the backend asks for it)
 * moves [uiState]'s startup gate from Loading to Ready, and the entry URL goes to [currentPage].
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every start begins at Loading, which keeps the loading cover up.
     */
    private val state = MutableStateFlow(UiState(true, StartupGate.Loading))
    internal val uiState: StateFlow<UiState> = state.asStateFlow()

    /**
     * Sent with every startup event and with the first-launch report.
     */
    var isFirstLaunch = false

    /** Whether the human-verification wait holds the start until a token or a failure. */
    var guardEnabled = true

    /** Human-verification attempts so far; the gate carries it so an older attempt's guard stands down. */
    var verificationAttempt = 0

    private val page = MutableStateFlow<String?>(null)

    /** The URL the web page should show; null until the start has one. */
    val currentPage: StateFlow<String?> = page.asStateFlow()

    /**
     * Set for each challenge and completed by the token or failure callback. It is null before the
     * first challenge.
     */
    private var verification: CompletableDeferred<String?>? = null

    init {
        // Runs in viewModelScope, so clearing the view model cancels the start.
        viewModelScope.launch { StartupInitAction(application, this@MainViewModel).invoke(this) }
    }

    /** Guest login; a human-verification challenge waits for its token and logs in again with it. */
    suspend fun refresh(isFirstLaunch: Boolean, verifyToken: String?) {
        // The gate leaves Loading here, which releases awaitGuestLoginGate.
        state.value = UiState(true, GuestLoginWaiting)
        val deviceId = DeviceIdProvider.getDeviceIdentity(getApplication()).deviceId
        // A thrown error is treated like a failed response, so the gate still ends at
        // Ready("guest_login_failed").
        val result = runCatching { UserApi.guestLogin(deviceId, verifyToken) }
            .onFailure { Log.w(TAG, "guest login failed: $it") }.getOrNull()
        val data = result?.data
        when {
            // A challenge only counts when no token was sent. A second challenge after a token
            // falls through to the failed branch, so this recurses at most once.
            result?.code == UserApi.HUMAN_VERIFICATION_REQUIRED && verifyToken == null -> {
                val deferred = CompletableDeferred<String?>()
                verification = deferred
                // Counted before the state update, so the new HumanVerification gate can carry
                // this attempt.
                verificationAttempt++
                state.update { DispatchLambda(17, this@MainViewModel).invoke(it) as UiState }
                logStartupEvent("human_verification_requested")
                // No timeout here: the start waits until a token or failure callback completes the
                // deferred.
                val token = deferred.await()
                // A blank token arrives as null, so it ends the start as failed verification.
                if (token != null) refresh(isFirstLaunch, token)
                else state.value = UiState(false, Ready("human_verification_failed"))
            }
            result?.code == 0 && data != null -> {
                // Both tokens are stored before the session work below starts.
                AccessTokenStore.saveAccessToken(data.accessToken)
                AccessTokenStore.refreshToken = data.refreshToken
                // Launched apart from this call, so the gate turns Ready without waiting for the
                // session work.
                viewModelScope.launch {
                    // The device session first (the launch's, else made here): the report and the
                    // login bindings go signed.
                    SessionBootstrap(0, null, 3)()
                    // A child launch, so the report runs alongside the two later bootstrap calls.
                    launch { GuestLoginReport(this@MainViewModel, data, isFirstLaunch).invoke() }
                    SessionBootstrap(0, null, 7)()
                    SessionBootstrap(0, null, 8)()
                }
                state.value = UiState(false, Ready("guest_login"))
            }
            else -> state.value = UiState(false, Ready("guest_login_failed"))
        }
    }

    /** Waits through at most [maxSteps] gates and returns the entry URL to load first. */
    suspend fun resumeStartup(maxSteps: Int): String = coroutineScope {
        // Each step waits on one gate, and Ready ends the loop early. After maxSteps the entry URL
        // is returned even if the gate is not Ready.
        for (step in 0 until maxSteps) {
            val kind = when (uiState.value.startupGate) {
                is Ready -> break
                is HumanVerification -> 3
                is GuestLoginWaiting -> 4
                else -> 5
            }
            StartupGateTimeout(kind, this@MainViewModel).invoke(this)
        }
        // Not read from currentPage; the entry URL is computed here.
        entryUrl()
    }

    /** The stored entry-URL override, else the current domain's home page. */
    fun entryUrl(): String =
        AppStores.store.getString("debug_admin_entry_url_override", null)?.trim()?.takeIf { it.isNotEmpty() }
            ?: RouteResolver.getBaseUrl()

    /** Logs when the gate is still not Ready after a while, then waits for Ready. */
    suspend fun awaitStartupGate(): StartupGate {
        // The logger is given the gate as it stands now and the 10_000 ms limit.
        StartupGateTimeoutLogger(uiState.value.startupGate, STARTUP_GATE_TIMEOUT_MS, this).run()
        // Suspends for as long as the gate is not Ready.
        val gate = uiState.first { it.startupGate is Ready }.startupGate
        logStartupEvent("startup_gate_ready")
        return gate
    }

    /** Until the verification attempt ends; its guard logs when it runs past its time. */
    suspend fun awaitHumanVerificationGate() {
        // Returns at once when no verification is in progress.
        val gate = uiState.value.startupGate as? HumanVerification ?: return
        coroutineScope {
            with(WebEntrySaver(1, "human_verification", gate.attempt, viewModel = this@MainViewModel)) { execute() }
        }
    }

    /** Until the guest login stops waiting. */
    suspend fun awaitGuestLoginWaitGate() {
        // Returns at once if the gate already left GuestLoginWaiting.
        uiState.first { it.startupGate !is GuestLoginWaiting }
    }

    /** Until the guest login has started (the gate leaves Loading). */
    suspend fun awaitGuestLoginGate() {
        // Returns at once once the gate has left Loading.
        uiState.first { it.startupGate != StartupGate.Loading }
    }

    /** Holds the start while the verification screen is up, when [enabled]. */
    suspend fun awaitSplash(enabled: Boolean, source: String) {
        Log.i(TAG, "awaitSplash enabled=$enabled source=$source")
        // When disabled, this only logs and returns.
        if (enabled) uiState.first { it.startupGate !is HumanVerification }
    }

    fun loadInitialUrl(url: String) {
        Log.i(TAG, "loadInitialUrl $url")
        // A repeated URL leaves the flow unchanged, so collectors see no new value.
        page.value = url
    }

    /** The root web page follows the start's entry page: one showing another URL is replaced by it. */
    fun onPageChanged(page: String?, routeMapper: RouteMapper, navigator: Navigator, screen: Screen, model: WebScreenModel) {
        // Ignores null, the model's initial URL, and any screen that is not the stack root
        // (compared by identity).
        if (page == null || page == model.initialUrl || navigator.items.firstOrNull() !== screen) return
        Log.i(TAG, "onPageChanged $page")
        // Replace keeps a single root web screen instead of stacking one per page change.
        model.appNavigator.navigate(routeMapper.buildHomeRoute(page), true)
    }

    fun logStartupEvent(name: String) {
        Analytics.track(name, JSONObject()
            .put("startup_gate", uiState.value.startupGate::class.java.simpleName)
            .put("is_first_launch", isFirstLaunch))
    }

    fun onHumanVerificationToken(token: String) {
        logStartupEvent("human_verification_token")
        // A blank token completes with null, which takes the failed path. Only the first
        // completion has effect.
        verification?.complete(token.takeIf { it.isNotBlank() })
    }

    fun onHumanVerificationFailure(reason: String) {
        Log.w(TAG, "human verification failed: $reason")
        logStartupEvent("human_verification_failure")
        // After a token has completed the deferred, a later failure does nothing.
        verification?.complete(null)
    }

    companion object {
        private const val TAG = "MainViewModel"
        /**
         * 10 seconds before awaitStartupGate logs that the gate is still not Ready.
         */
        const val STARTUP_GATE_TIMEOUT_MS = 10_000L
    }
}
