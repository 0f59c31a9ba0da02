/*
 * Downloads a web bundle zip, unpacks it into the updater's temp directory, and then either
 * applies it at once or marks it as pending in prefs. The whole job runs in one pass of
 * invokeSuspend without suspending, so the download and unzip block the thread the coroutine runs
 * on. For an incremental update, the zip is unpacked over a copy of the active files. Failures are
 * printed, and onResult reports them only when applyImmediately is set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.offline

import android.net.Uri
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
internal class UpdateCoroutine(
    private val url: String,
    private val updater: OfflineWebUpdater,
    private val downloadUrl: String,
    private val incremental: Boolean,
    private val applyImmediately: Boolean,
    private val onResult: (String?) -> Unit,
    private val version: String,
    completion: Continuation<*>?,
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val prefs = updater.prefs
        val activeDir = updater.domainDir
        val tempDir = updater.tempDir
        try {
            // The URL's path, or "" when it has none, is passed on to unzipFile.
            val path = Uri.parse(url).path ?: ""
            // For example, domain "site" gives filesDir/www/site_update.zip.
            val updateZip =
                File(
                    updater.context.filesDir,
                    "www/${updater.domain}_update.zip",
                )
            OfflineWebUpdater.downloadFile(updater, downloadUrl, updateZip)
            // Clearing the temp directory keeps files from an earlier attempt out of this update.
            if (tempDir.exists()) tempDir.deleteRecursively()
            tempDir.mkdirs()
            // An incremental patch starts from a copy of the active files.
            if (incremental &&
                activeDir.exists() &&
                activeDir.list()?.isEmpty() != true
            ) {
                activeDir.copyRecursively(tempDir)
            } else {
                // A full update starts from an empty temp directory. An incremental one without
                // active files deletes the zip and throws, and the catch below handles it.
                if (incremental) {
                    updateZip.delete()
                    error("Active directory is empty, cannot apply incremental patch.")
                }
            }
            OfflineWebUpdater.unzipFile(updater, updateZip, tempDir, path)
            updateZip.delete()
            // pending_version is written in both branches, before the update is applied or
            // deferred.
            prefs
                .edit()
                .putString("pending_version", version)
                .apply()
            if (applyImmediately) {
                updater.applyTempToActive()
                onResult.invoke(null)
            } else {
                prefs
                    .edit()
                    .putBoolean("has_pending_update", true)
                    .apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (applyImmediately) {
                // The exception message is passed on, or "update failed" when the message is null.
                onResult.invoke(e.message ?: "update failed")
            }
        }
        // Returns Unit directly rather than a suspension marker, so the coroutine finishes in this
        // single call.
        return Unit
    }

    /**
     * Copies every captured value into a new instance with the given completion. The scope value
     * is not used.
     */
    override fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> =
        UpdateCoroutine(
            url,
            updater,
            downloadUrl,
            incremental,
            applyImmediately,
            onResult,
            version,
            completion,
        )

    /**
     * Skips the suspend machinery by building a copy and running its body at once with a
     * successful Unit result.
     */
    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Unit>,
    ): Any? = (create(p1, p2) as UpdateCoroutine).invokeSuspend(Result.success(Unit))
}
