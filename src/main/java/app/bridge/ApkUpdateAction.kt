/*
 * Two bridge actions handle updates. updateApk downloads a file through HttpClient and relays each
 * download state to the web side as apkUpdateProgress events. checkApkUpgrade asks UserApi about
 * offline-resource upgrades twice: first with an empty version to learn the cache address, then
 * with the locally stored version after that host is registered with OfflineManager. The domain's
 * updater then applies staged files or downloads new ones, and progress goes back as
 * updateProgress events.
 */
package app.bridge

import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import app.user.UserApi
import app.offline.OfflineManager
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun updateApk(session: BridgeSession, bridge: WebBridge, data: Any?) {
    // These casts sit outside the try, so a non-map payload or a missing or non-string url or
    // fileName throws to the caller before any event is sent.
    val map = data as Map<*, *>
    val url = map["url"] as String
    val fileName = map["fileName"] as String
    Log.d("updateApk", "url: $url fileName $fileName")

    try {
        // An exception from the download flow or from sending an event ends in the catch below,
        // which sends one failed event.
        HttpClient.download(session.context, url, fileName).collect { state ->
            when (state) {
                is DataState.Progress -> {
                    bridge.sendEvent("apkUpdateProgress", mapOf(
                        "progress" to state.progress,
                        "status" to "update",
                        "message" to "Downloading...",
                        "filePath" to ""
                    ) as Serializable)
                }
                is DataState.Success -> {
                    bridge.sendEvent("apkUpdateProgress", mapOf(
                        "progress" to 100,
                        "status" to "success",
                        "message" to "Download successful",
                        "filePath" to state.data.absolutePath
                    ) as Serializable)
                }
                is DataState.Failed -> {
                    bridge.sendEvent("apkUpdateProgress", mapOf(
                        "progress" to 0,
                        "status" to "failed",
                        "message" to state.error,
                        "filePath" to ""
                    ) as Serializable)
                }
                is DataState.Initialized -> {
                    bridge.sendEvent("apkUpdateProgress", mapOf(
                        "progress" to 0,
                        "status" to "start",
                        "message" to "Start download...",
                        "filePath" to ""
                    ) as Serializable)
                }
                else -> {
                }
            }
        }
    } catch (e: Exception) {
        Log.d("updateApk", "failed to download apk ${e.message}")
        // Unlike the failed state above, this map carries no progress or filePath keys.
        bridge.sendEvent("apkUpdateProgress", mapOf(
            "status" to "failed",
            "message" to e.message
        ) as Serializable)
    }
}

suspend fun checkApkUpgrade(
    bridge: WebBridge,
    data: Any?
): Int {
    val bizType = (data as Map<*, *>)["bizType"] as String
    // This first request sends an empty version only to learn cache_address, whose host becomes
    // the OfflineManager domain key.
    var response = UserApi.checkResourceUpgrade("", bizType)
    if (response.code != 0) throw Exception(response.msg)
    val host = Uri.parse(response.data!!.cache_address).host ?: ""
    if (host.isEmpty()) throw Exception("invalid domain")
    OfflineManager.registerDomains(listOf(host))
    val updater = OfflineManager.domains[host]?.updater
    var currentVer = when {
        updater == null -> ""
        else -> {
            val (file, prefs) = updater.domainDir to updater.prefs
            val ver = prefs.getString("version", null) ?: ""
            // A stored version counts only if domainDir exists and lists at least one entry, and a
            // null listing is treated as non-empty. Otherwise the version is removed and the
            // second request goes out with an empty version.
            if (ver.isNotEmpty() && (!file.exists() || (file.list()?.size ?: 1) == 0)) {
                prefs.edit { remove("version") }; ""
            } else ver
        }
    }

    response = UserApi.checkResourceUpgrade(currentVer, bizType)
    if (response.code != 0) throw Exception(response.msg)
    val upgrade = response.data!!
    // Example: with stored version 1.2 and a server release of 1.2 or empty, this throws. With no
    // stored version, any release goes on.
    if (currentVer.isNotEmpty() && (upgrade.release_version == currentVer || upgrade.release_version.isEmpty())) 
        throw Exception("no new version")
    
    // When no updater is registered for the host, nothing is downloaded, but update_type is still
    // returned.
    updater?.let { activeUpdater ->
        val url = upgrade.delta_download_link.ifEmpty { upgrade.download_link }
        val isSilent = upgrade.update_type == 1
        val isDelta = upgrade.delta_download_link.isNotEmpty()
        // Receives null on success or an error value otherwise, and switches to Main to send
        // progress 1000 for success or 0 for failure.
        val onApplied: (Any?) -> Unit = {
            CoroutineScope(Dispatchers.Main).launch {
                if (it != null) bridge.sendEvent("updateProgress", mapOf("progress" to 0, "status" to "failed", "message" to it) as Serializable)
                else bridge.sendEvent("updateProgress", mapOf("progress" to 1000, "status" to "success", "message" to "update success") as Serializable)
            }
        }
        
        val tempDir = activeUpdater.tempDir
        val localPrefs = activeUpdater.prefs
        val pendingVer = activeUpdater.prefs.getString("pending_version", "")
        // A staged download is reused only when the flag is set, the staged version equals the
        // release, and tempDir is non-empty. Here a null listing counts as empty, the opposite of
        // the domainDir check above.
        val isAlreadyDownloaded = localPrefs.getBoolean("has_pending_update", false) && 
                                 pendingVer == upgrade.release_version && 
                                 tempDir.exists() && (tempDir.list()?.size ?: 0) != 0

        if (isAlreadyDownloaded) {
            Log.i("OfflineUpdate", "Version ${upgrade.release_version} is already downloaded and ready in tempDir.")
            activeUpdater.applyTempToActive()
            // Only a silent update reports success right after applying the staged files. A
            // non-silent one sends no event here.
            if (isSilent) onApplied(null)
        } else {
            // The download runs on the updater's own scope, so update_type returns without waiting
            // for it to finish.
            activeUpdater.scope.launch {
                activeUpdater.downloadUpdate(upgrade.cache_address, url, isDelta, isSilent, onApplied, upgrade.release_version)
            }
        }

    }
    return upgrade.update_type
}
