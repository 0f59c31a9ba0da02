package app.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend steps of the launch and login pipeline: domain selection,
 * debug override clearing, device auth sync, main domain registration,
 * domain refresh, login bindings and renderer-gone marker cleanup.
 */
internal object SessionBootstrap {

    // ─────────────────────────────────────────────────────────────────────
    // Count check
    // ─────────────────────────────────────────────────────────────────────

    suspend fun isPositive(count: Int): Boolean = count > 0

    // ─────────────────────────────────────────────────────────────────────
    // Domain selection
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Picks the first non-blank pooled domain that differs from the main
     * domain, falling back to the first non-blank one, then hands the pair
     * over on the IO dispatcher.
     */
    suspend fun selectDomain() {
        val primary = app.bridge.DomainState.getMainDomain()
        val domainPool = app.bridge.DomainState.domainPool
        // Pool ["", "a", "b"] with main "a" gives "b"; pool ["", "a"] gives "a"; an empty or
        // all-blank pool gives "".
        val backup = domainPool.firstOrNull { it.isNotBlank() && it != primary }
            ?: domainPool.firstOrNull { it.isNotBlank() }
            ?: ""
        // DomainSetup runs on the IO dispatcher, so the caller's context is never blocked by its
        // construction.
        withContext(Dispatchers.IO) {
            app.bridge.DomainSetup(primary = primary, backup = backup)
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Debug admin override clearing
    // ─────────────────────────────────────────────────────────────────────

    /** Removes the stored debug domain and entry URL overrides. */
    suspend fun clearOverrides() {
        // Both overrides are removed together so no stale domain or entry URL is left behind from
        // the other key.
        app.stores.AppStores.store.remove("debug_admin_domain_override")
        app.stores.AppStores.store.remove("debug_admin_entry_url_override")
    }

    // ─────────────────────────────────────────────────────────────────────
    // Device auth sync
    // ─────────────────────────────────────────────────────────────────────

    /** Returns null while no context has been attached yet. */
    suspend fun syncDeviceAuth(): Any? {
        // Without an attached context, sync is skipped and null is returned instead of an error.
        val context = app.deviceauth2.DeviceAuthManager.appContext ?: return null
        return app.deviceauth2.DeviceAuthManager.ensureSession(context)
    }

    // ─────────────────────────────────────────────────────────────────────
    // Main domain pre-registration
    // ─────────────────────────────────────────────────────────────────────

    suspend fun registerMainDomain() {
        // The current main domain is emitted as a request, so collectors see it before any refresh
        // changes the domain.
        app.bridge.DomainState.domainRequests.emit(app.bridge.DomainRequest(app.bridge.DomainState.getMainDomain()))
    }

    // ─────────────────────────────────────────────────────────────────────
    // Domain refresh
    // ─────────────────────────────────────────────────────────────────────

    suspend fun refreshDomainsFirst() {
        app.bridge.DomainState.refresh()
    }

    /**
     * Identical to refreshDomainsFirst; separate methods let the pipeline call the refresh at two
     * different steps.
     */
    suspend fun refreshDomainsSecond() {
        app.bridge.DomainState.refresh()
    }

    // ─────────────────────────────────────────────────────────────────────
    // Login bindings
    // ─────────────────────────────────────────────────────────────────────

    suspend fun bindAfIdOnLogin() {
        // Binding failures are logged and swallowed, so a failed bind never aborts the login flow.
        try {
            val afId = app.user.DeviceIdProvider.getAfId()
            // With no cached advertising id, an empty string is sent rather than skipping the
            // bind.
            val gaId = app.bridge.AdvertisingIdCache.getCachedGaid() ?: ""
            app.user.UserApi.bindAfid(afId, gaId)
        } catch (e: Exception) {
            e.printStackTrace()
            android.util.Log.d("loginSuccess", "failed to bind AfId ${e.message}")
        }
    }

    suspend fun bindFcmOnLogin() {
        try {
            // Falls back from the cached FCM token to the stored "fcm_token", then to an empty
            // string, so bindFcmToken always gets a non-null value.
            val fcmToken = app.user.DeviceIdProvider.cachedFcmTokenOrNull()
                ?: app.stores.AppStores.store.getString("fcm_token", null) ?: ""
            app.user.UserApi.bindFcmToken(fcmToken)
        } catch (e: Exception) {
            e.printStackTrace()
            android.util.Log.d("loginSuccess", "failed to bind FCM token ${e.message}")
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Renderer-gone marker
    // ─────────────────────────────────────────────────────────────────────

    /** Removes the stored renderer-gone timestamp. */
    suspend fun clearRendererGoneMark() {
        app.stores.AppStores.store.remove("web_last_renderer_gone_at")
    }

    // ─────────────────────────────────────────────────────────────────────
    // Step blocks
    // ─────────────────────────────────────────────────────────────────────

    /**
     * The block for (captured value, continuation, step): step 0..9 runs the functions above in
     * written order; only isPositive reads [value].
     */
    operator fun invoke(value: Int, continuation: Any?, step: Int): suspend () -> Unit {
        return {
            when (step) {
                0 -> isPositive(value)
                1 -> selectDomain()
                2 -> clearOverrides()
                3 -> syncDeviceAuth()
                4 -> registerMainDomain()
                5 -> refreshDomainsFirst()
                6 -> refreshDomainsSecond()
                7 -> bindAfIdOnLogin()
                8 -> bindFcmOnLogin()
                else -> clearRendererGoneMark()
            }
        }
    }
}
