/*
 * Copies an existing image file into the shared image collection through MediaStore, and returns a
 * lightweight device risk snapshot to the bridge. Saving inserts a row, streams the file's bytes
 * into it, then on Android Q and above clears the pending flag. A CompletableDeferred carries the
 * copy result to the end of the method, so a failed copy reaches the caller as an IOException.
 */
package app.bridge

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import app.risk.RiskDeviceInfo
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred

class ImageSaveBridgeCall(private val session: BridgeSession) {

    suspend fun saveImageToGallery(data: Any?) {
        val args = data as Map<*, *>
        val fileName = args["fileName"] as String
        val filePath = args["path"] as String
        val sourceFile = File(filePath)

        // A missing source file returns quietly without inserting a row, so the caller sees the
        // same result as a successful save.
        if (!sourceFile.exists()) return

        val ctx = session.context
        val done = CompletableDeferred<Boolean>()

        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            // On Q and above the row is marked pending, which hides the half-written image from
            // other apps, and it is filed under Pictures/comeApp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.IS_PENDING, 1)
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + "comeApp"
                )
            }
        }

        // insert can return null; then nothing is written and the method returns normally.
        val itemUri: Uri? = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        )

        if (itemUri != null) {
            try {
                resolver.openOutputStream(itemUri).use { out ->
                    sourceFile.inputStream().use { it.copyTo(out!!) }
                }
                done.complete(true)
            } catch (e: IOException) {
                Log.e("saveImageToGallery", "Error saving image to gallery: ${e.message}")
                // Removing the row after a failed copy keeps an empty entry out of the gallery.
                resolver.delete(itemUri, null, null)
                done.complete(false)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(itemUri, values, null, null)
            }
        }

        // When itemUri is non-null, done was completed above, so await returns at once and a false
        // result becomes an exception.
        if (itemUri != null && !done.await()) throw IOException("Error saving image to gallery")
    }

    suspend fun collectRiskInfo(data: Any?): Any? {
        val args = data as? Map<*, *>
        // A missing or non-Boolean forceRefresh counts as false.
        val forceRefresh = args?.get("forceRefresh") as? Boolean ?: false
        return RiskDeviceInfo.collectLightweight(session.context, forceRefresh)
    }
}
