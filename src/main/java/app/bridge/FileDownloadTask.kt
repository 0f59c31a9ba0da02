/*
 * Streams an HTTP download into the app's external downloads folder and emits progress into the
 * surrounding flow. The request blocks the calling thread, the body is copied in 8 KiB chunks, and
 * progress goes out as a throttled percentage, or as -1 when the length is unknown. A final 100 is
 * emitted after the copy.
 */
package app.bridge

import android.content.Context
import android.os.Environment
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * 文件下载逻辑
 */
suspend fun FlowCollector<Int>.downloadFile(url: String, context: Context, fileName: String) {
    // Identity encoding keeps the transferred bytes equal to the reported content length, so
    // percentages stay consistent.
    val request = Request.Builder()
        .url(url)
        .addHeader("Accept-Encoding", "identity")
        .build()
    
    // execute() blocks, so the collector's dispatcher carries the network wait.
    val response = Client.client.newCall(request).execute()
    if (!response.isSuccessful) { response.close(); throw Exception("Unexpected code $response") }
    
    val body = response.body
    val contentLength = body.contentLength()
    val inputStream = body.source().inputStream()
    val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    if (downloadsDir != null && !downloadsDir.exists()) downloadsDir.mkdirs()
    
    val outputFile = File(downloadsDir, fileName)
    // If the file cannot be opened, the input stream is closed here, since the use blocks below
    // have not yet been entered.
    val outputStream = runCatching { FileOutputStream(outputFile) }.onFailure { inputStream.close() }.getOrThrow()
    
    outputStream.use { output ->
        inputStream.use { input ->
            val buffer = ByteArray(8 * 1024)
            var bytesRead: Int
            var totalBytesRead: Long = 0
            var lastEmittedTime = 0L
            var lastEmittedProgress = 0
            
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead
                
                val currentTime = System.currentTimeMillis()
                if (contentLength > 0) {
                    // Example: 524288 bytes of 2097152 gives 524288*100/2097152 = 25.
                    val progress = (totalBytesRead * 100 / contentLength).toInt()
                    // Emits only when the percentage changed and more than 100 ms have passed
                    // since the last emission.
                    if (progress != lastEmittedProgress && currentTime - lastEmittedTime > 100) {
                        emit(progress)
                        lastEmittedProgress = progress
                        lastEmittedTime = currentTime
                    }
                } else {
                    // 长度未知时只上报 -1
                    if (currentTime - lastEmittedTime > 500) {
                        emit(-1)
                        lastEmittedTime = currentTime
                    }
                }
            }
            output.flush()
            // Emitted unconditionally once the stream ends, including after unknown-length
            // downloads.
            emit(100)
        }
    }
}
