package app.bridge

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import java.io.File

/** The share text: title, description and link, each on its own line when present. */
fun buildShareText(title: String?, link: String?, description: String?): String =
    listOfNotNull(title, description, link).filter { it.isNotBlank() }.joinToString("\n")

/**
 * Sends [text] (and [image] when given) with ACTION_SEND; [target] points the intent at the app.
 * Returns false when no app takes it.
 */
fun shareToApp(context: Context, text: String, image: File?, target: (Any?) -> Any?): Boolean {
    return try {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // A missing image file falls back to a text-only share.
        if (image != null && image.exists()) {
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, imageUri(context, image))
            // Lets the receiving app read the image Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
        }
        // Needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Runs before startActivity, so target can still change the intent.
        target(intent)
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        Log.d("share", "share failed: $e")
        // Covers both no app taking the intent and a failed image copy; each returns false.
        false
    }
}

/** A content Uri other apps can read: the image copied into the media store. */
private fun imageUri(context: Context, image: File): Uri {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, image.name)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
    }
    val resolver = context.contentResolver
    // Each share adds a new media store entry. A null insert or stream throws here, and shareToApp
    // returns false.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    resolver.openOutputStream(uri)!!.use { out -> image.inputStream().use { it.copyTo(out) } }
    return uri
}
