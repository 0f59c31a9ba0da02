/*
 * Serves a WebView request path from a storage directory first and from a folder in the app's
 * assets second, returning null when neither source yields data. Before handing a path to
 * InternalStoragePathHandler, it checks that the canonical path stays inside dir and names a
 * regular file. Before handing a path to AssetsPathHandler, it probes the asset with
 * AssetManager.open. An error from either source is logged and the next source is tried.
 */
package app.offline

import android.content.Context
import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File

internal class OfflineAssetLoader(
    context: Context,
    private val dir: File,
    private val assetsDir: String,
) : WebViewAssetLoader.PathHandler {
    private val assets = context.assets
    private val assetLoader = WebViewAssetLoader.AssetsPathHandler(context)
    private val fileLoader = WebViewAssetLoader.InternalStoragePathHandler(context, dir)

    override fun handle(path: String): WebResourceResponse? {
        // Only serves files that resolve inside the storage directory.
        val isInternalFile =
            runCatching {
                val canonicalDir = dir.canonicalFile
                val canonicalFile = File(canonicalDir, path.trimStart('/')).canonicalFile
                canonicalFile.path.startsWith(canonicalDir.path + File.separator) && canonicalFile.isFile
            }.getOrDefault(false)
        if (isInternalFile) {
            try {
                val response = fileLoader.handle(path)
                // A response without data falls through to the assets instead of being returned.
                if (response.data != null) {
                    Log.i("Offline", "Loaded from internal storage: $path")
                    return response
                }
            } catch (e: Exception) {
                Log.w("Offline", "Error loading from internal storage: $path ${e.javaClass.simpleName}")
            }
        }

        val assetPath =
            if (assetsDir.endsWith("/")) {
                assetsDir + path
            } else {
                "$assetsDir/$path"
            }

        val assetExists =
            try {
                // Opening and closing a stream only probes whether the asset exists. Any Throwable
                // counts as missing.
                assets.open(assetPath).use { }
                true
            } catch (e: Throwable) {
                false
            }
        if (assetExists) {
            try {
                val response = assetLoader.handle(assetPath)
                if (response?.data != null) {
                    Log.i("Offline", "Loaded from assets: $path")
                    return response
                }
            } catch (e: Exception) {
                Log.w("Offline", "Error loading from assets: $assetPath ${e.javaClass.simpleName}")
            }
        }
        // Reached when neither source produced a response with data.
        return null
    }
}
