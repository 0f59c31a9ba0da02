package app.bridge

import android.content.Context
import android.os.Environment
import app.providers.DefaultProviders
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import okhttp3.OkHttpClient

/** The states of a download: started, percent done (-1 when the length is unknown), the file, or the error. */
sealed class DataState {
    object Initialized : DataState()
    data class Progress(val progress: Int) : DataState()
    data class Success(val data: File) : DataState()
    data class Failed(val error: String) : DataState()
}

/** The HTTP client for file downloads: DefaultProviders kind 15 (HTTP/1.1). */
object Client {
    /**
     * Built once, on first use of Client, and shared by every download.
     */
    val client: OkHttpClient = DefaultProviders(15).invoke() as OkHttpClient
}

/**
 * The upstream work runs on IO. flowOn sits before map, so the states are emitted in the
 * collector's context.
 */
object HttpClient {
    /**
     * Downloads url into the app's external Downloads directory as fileName (see downloadFile):
     * Initialized, then Progress values, then Success with the file, or Failed with the error.
     */
    fun download(context: Context, url: String, fileName: String): Flow<DataState> =
        flow { downloadFile(url, context, fileName) }
            .flowOn(Dispatchers.IO)
            .map<Int, DataState> { DataState.Progress(it) }
            .onStart { emit(DataState.Initialized) }
            .onCompletion { cause ->
                if (cause == null) {
                    // Success comes only on normal completion. catch sits after onCompletion, so
                    // an error from either step becomes Failed.
                    emit(DataState.Success(File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)))
                }
            }
            .catch { emit(DataState.Failed(it.message ?: it.javaClass.simpleName)) }
}
