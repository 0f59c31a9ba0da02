package app.callbacks

import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

/**
 * The admin server's route table, one map of path to handler per method, and its response
 * builders; [capacity] sizes each method's map.
 */
class AdminRouter(private val capacity: Int) {
    /**
     * The map for a method is made on its first route. A later route with the same method and path
     * replaces the earlier handler.
     */
    val routes = HashMap<NanoHTTPD.Method, MutableMap<String, (IHTTPSession) -> Response>>()
    private val gson = Gson()

    fun get(path: String, handler: (IHTTPSession) -> Response) = add(NanoHTTPD.Method.GET, path, handler)

    fun post(path: String, handler: (IHTTPSession) -> Response) = add(NanoHTTPD.Method.POST, path, handler)

    private fun add(method: NanoHTTPD.Method, path: String, handler: (IHTTPSession) -> Response) {
        routes.getOrPut(method) { HashMap(capacity) }[path] = handler
    }

    /**
     * Every response carries these CORS headers, so a browser page on any origin can call the
     * server and send x-admin-token.
     */
    fun buildResponse(status: Response.Status, mimeType: String, text: String?): Response =
        NanoHTTPD.newFixedLengthResponse(status, mimeType, text).apply {
            addHeader("Access-Control-Allow-Origin", "*")
            addHeader("Access-Control-Allow-Headers", "x-admin-token, content-type")
            addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        }

    fun buildTextResponse(status: Response.Status, text: String): Response =
        buildResponse(status, "text/plain; charset=utf-8", text)

    /**
     * The JSON envelope's code is separate from the HTTP status.
     */
    fun buildJsonResponse(data: Any?, code: Int, msg: String, status: Response.Status): Response =
        buildResponse(status, "application/json; charset=utf-8", gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)))

    /**
     * E.g. data [1] gives {"code":200,"msg":"ok","data":[1]}.
     */
    fun buildSuccessResponse(data: Any?): Response = buildJsonResponse(data, 200, "ok", Response.Status.OK)
}
