/*
 * Keeps a per-domain copy of offline web content under filesDir/www and swaps new packages into
 * it. downloadUpdate hands the work to UpdateCoroutine on the IO dispatcher. The static helpers
 * fetch a URL to a file and unpack a zip into a directory. applyTempToActive then moves the temp
 * directory into the active one. The shared state is the three sibling directories plus the
 * preferences keys "version" and "pending_version". The pending value is promoted only after the
 * temp directory has been renamed into place.
 */
package app.offline

import android.content.Context
import android.util.Log

import androidx.core.content.edit

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class OfflineWebUpdater(@JvmField val context: Context, @JvmField val domain: String) {

    /**
     * Active content. The temp and backup directories are siblings with suffixed names, so a
     * rename between them stays within the same parent directory.
     */
    @JvmField val domainDir = File(context.filesDir, "www/$domain")
    @JvmField val tempDir = File(context.filesDir, "www/${domain}_temp")
    @JvmField val backupDir = File(context.filesDir, "www/${domain}_backup")
    /**
     * One preferences file per domain, so versions of different domains never collide.
     */
    @JvmField val prefs = context.getSharedPreferences("offline_web_$domain", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed launched job from cancelling the others in this scope.
     */
    @JvmField val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @JvmField val client = OkHttpClient()

    init {
        if (!domainDir.exists()) domainDir.mkdirs()
    }

    /**
     * Downloads the package at downloadUrl on the IO dispatcher and unpacks it for the page at url
     * (see UpdateCoroutine); onResult gets null on success or the error when applyImmediately.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun downloadUpdate(
        url: String,
        downloadUrl: String,
        incremental: Boolean,
        applyImmediately: Boolean,
        onResult: (String?) -> Unit,
        version: String,
    ) {
        withContext(
            Dispatchers.IO,
            UpdateCoroutine(url, this, downloadUrl, incremental, applyImmediately, onResult, version, null)
                as suspend CoroutineScope.() -> Any?,
        )
    }

    /**
     * Locks on the instance, so concurrent calls cannot interleave their renames.
     */
    fun applyTempToActive(): Unit = synchronized(this) {
        try {
            if (backupDir.exists()) backupDir.deleteRecursively()

            domainDir.parentFile?.mkdirs()

            if (domainDir.exists()) {
                // If this rename fails, the old content is deleted instead, and no backup remains.
                if (!domainDir.renameTo(backupDir)) {
                    Log.e("OfflineUpdate", "Failed to rename domainDir to backupDir")
                    domainDir.deleteRecursively()
                }
            }
            // On failure this returns early, but the finally block below still launches
            // ApplyTempJob.
            if (!tempDir.renameTo(domainDir)) {
                Log.e("OfflineUpdate", "Failed to rename tempDir to domainDir")
                // The version stays as it was, so the next check fetches the package again.
                return@synchronized
            }

            // An empty default means there is nothing to promote, and "version" is left unchanged.
            val pendingVersion = prefs.getString("pending_version", "")
            if (!pendingVersion.isNullOrEmpty()) {
                prefs.edit {
                    putString("version", pendingVersion)
                    remove("pending_version")
                }
            }
        } catch (e: Exception) {
            Log.e("OfflineUpdate", "Error during applyTempToActive", e)
        } finally {
            // Runs whether or not the swap succeeded
            scope.launch(block = ApplyTempJob(this))
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun downloadFile(updater: OfflineWebUpdater, url: String, destFile: File) {
            // use closes the response, and with it the connection, even when the status check
            // throws.
            updater.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Failed to download file: $response")
                response.body.source().inputStream().use { input ->
                    FileOutputStream(destFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun unzipFile(updater: OfflineWebUpdater, zipFile: File, destDir: File, zipPrefix: String) {
            // For example, "/assets/" becomes "assets", so entries are placed under
            // destDir/assets.
            val strippedPrefix = zipPrefix.removePrefix("/").removeSuffix("/")
            ZipInputStream(BufferedInputStream(zipFile.inputStream())).use { zipInputStream ->
                var entry = zipInputStream.nextEntry
                val canonicalDestPath = destDir.canonicalPath

                while (entry != null) {
                    // With prefix "assets", an entry "css/a.css" becomes "assets/css/a.css".
                    val entryPath = if (strippedPrefix.isNotEmpty()) {
                        "$strippedPrefix/${entry.name}"
                    } else {
                        entry.name
                    }

                    val destPath = File(destDir, entryPath)
                    // canonicalPath resolves ".." segments. With destDir /f/www/d, an entry
                    // "../d_backup/x" becomes /f/www/d_backup/x and is rejected. The trailing
                    // separator stops that sibling from passing as a plain string prefix of
                    // /f/www/d.
                    val canonicalDestFilePath = destPath.canonicalPath

                    // Reject entries that would be written outside destDir
                    if (!canonicalDestFilePath.startsWith("$canonicalDestPath${File.separator}")) {
                        throw IOException("Entry is outside of the destination directory: $entry")
                    }

                    if (entry.isDirectory) {
                        destPath.mkdirs()
                    } else {
                        destPath.parentFile?.mkdirs()
                        // An existing file at this path is overwritten. copyTo reads only up to
                        // the end of the current entry.
                        FileOutputStream(destPath).use { fos ->
                            zipInputStream.copyTo(fos)
                        }
                    }
                    entry = zipInputStream.nextEntry
                }
            }
        }
    }

}
