package network

import app.user.ApiConfig
import com.google.gson.reflect.TypeToken
import com.welvitra.come.model.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * JSON calls to the backend that answer with an ApiResponse envelope.
 */
object JsonApi {

    /**
     * Posts [body] as JSON to [path] under the base URL and parses the envelope with Resp as its
     * data type; an HTTP error or an empty body throws IOException.
     */
    suspend inline fun <Req, reified Resp> postJson(path: String, body: Req): ApiResponse<Resp> {
        val requestBody = ApiConfig.json.toJson(body).toRequestBody(ApiConfig.mediaType)
        val request = Request.Builder().url("${ApiConfig.baseUrl()}$path").post(requestBody).build()
        // Resp is reified so its class survives erasure. Without the parameterized type, Gson
        // would parse data as generic maps.
        val type = TypeToken.getParameterized(ApiResponse::class.java, Resp::class.java).type
        // execute blocks, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            ApiConfig.client.newCall(request).execute().use { response ->
                val text = response.body.string()
                if (!response.isSuccessful || text.isBlank()) {
                    throw IOException("POST $path failed: http=${response.code}")
                }
                ApiConfig.json.fromJson<ApiResponse<Resp>>(text, type)
            }
        }
    }
}
