/*
 * Runs an admin HTTP server on port 8080 that serves a panel page, its script and stylesheet, and
 * JSON endpoints for status, logs, token refresh, config overrides, reload, reset and file upload.
 * The init block registers each path with AdminRouter under GET or POST. serve looks the handler
 * up by exact method and URI, answers OPTIONS itself, and turns misses into 405 or 404. Every
 * handler except the script and stylesheet goes through withAdminToken, which checks the shared
 * token in AdminTokenGenerator before running the work, mostly a DebugAdminAction or
 * ConfigOverrideAction. IllegalArgumentException from that work becomes a 400 JSON reply, and any
 * other Exception becomes a 500 in serve.
 */
package app.admin

import admin.AdminTokenGenerator
import app.callbacks.AdminRouter
import app.deviceauth.AdminAsyncRunner
import app.handlers.RouteFunctionAdapter
import com.welvitra.come.services.HttpServerService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.File

class AdminHttpServer(
    val context: HttpServerService
) : NanoHTTPD(8080) {
    /**
     * Each method's route map starts sized for 20 paths.
     */
    val router = AdminRouter(20)
    /**
     * Shared Gson instance that readParam uses to parse JSON request bodies.
     */
    val json = Gson()

    init {
        // The custom runner is set before the server is started, because NanoHTTPD hands each
        // accepted connection to asyncRunner.
        asyncRunner = AdminAsyncRunner()
        // Lookup in serve is an exact string match, so the page is registered both with and
        // without the trailing slash.
        router.get("/admin", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleAdminPage", "handleAdminPage(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 6))
        router.get("/admin/", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleAdminPage", "handleAdminPage(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 7))
        // The script and stylesheet handlers do not call withAdminToken, so these two paths load
        // without a token.
        router.get("/admin.js", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleAdminScript", "handleAdminScript(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 8))
        router.get("/admin.css", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleAdminStyle", "handleAdminStyle(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 9))
        router.get("/api/status", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleStatus", "handleStatus(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 10))
        router.get("/api/logs", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleLogs", "handleLogs(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 11))
        router.post("/api/token/refresh", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleRefreshToken", "handleRefreshToken(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 12))
        router.post("/api/config/domain", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleDomainOverride", "handleDomainOverride(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 13))
        router.post("/api/config/entry-url", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleEntryUrlOverride", "handleEntryUrlOverride(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 14))
        router.post("/api/reload", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleReload", "handleReload(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 3))
        router.post("/api/reset", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleReset", "handleReset(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 4))
        router.post("/upload", RouteFunctionAdapter(1, this, AdminHttpServer::class.java, "handleUploadRequest", "handleUploadRequest(Lfi/iki/elonen/NanoHTTPD\$IHTTPSession;)Lfi/iki/elonen/NanoHTTPD\$Response;", 0, 5))
    }

    override fun serve(session: IHTTPSession): Response {
        if (Method.OPTIONS == session.method) {
            // Any OPTIONS request gets 200 with no body text before route lookup, whatever its
            // path.
            return router.buildResponse(Status.OK, "text/plain", null)
        }
        // Routes are keyed first by method, then by exact URI. NanoHTTPD keeps the query string
        // out of session.uri, so /api/logs?token=x still matches /api/logs.
        val handler = router.routes[session.method]?.get(session.uri)
        if (handler == null) {
            // A path known under another method is answered with 405 instead of 404.
            if (router.routes.isNotEmpty()) {
                // For example, GET /api/reload finds /api/reload under POST and returns 405.
                for (entry in router.routes) {
                    if (entry.value.containsKey(session.uri)) {
                        return router.buildTextResponse(Status.METHOD_NOT_ALLOWED, "Method Not Allowed")
                    }
                }
            }
            return router.buildTextResponse(Status.NOT_FOUND, "Not Found")
        }
        // Exceptions that escape a handler end here as a 500 that carries the exception message,
        // including any that withAdminToken does not turn into 400.
        return try {
            handler.invoke(session)
        } catch (throwable: Exception) {
            router.buildTextResponse(Status.INTERNAL_ERROR, "Handler Error: " + throwable.message)
        }
    }

    /**
     * Runs block only when the supplied token matches the current one and has not expired. The
     * x-admin-token header wins over the token query parameter, and NanoHTTPD stores header names
     * in lower case, so any casing of the header matches.
     */
    fun withAdminToken(request: IHTTPSession, block: () -> Response): Response {
        val provided = request.headers["x-admin-token"] ?: request.parameters["token"]?.firstOrNull()
        val now = System.currentTimeMillis()
        // A blank token fails before the lock is taken. Value and expiry are read under
        // AdminTokenGenerator.lock, so a concurrent refresh cannot pair one token's value with
        // another's expiry. Expiry is exclusive: at now == expiresAtMs the token is already
        // refused.
        val authorized = !provided.isNullOrBlank() && synchronized(AdminTokenGenerator.lock) {
            provided == AdminTokenGenerator.tokenValue && now < AdminTokenGenerator.expiresAtMs
        }
        return if (!authorized) {
            router.buildJsonResponse(null, 401, "Invalid or expired token", Status.UNAUTHORIZED)
        } else {
            try {
                // Failures raised by require or requireNotNull inside block become 400 with their
                // message; other exceptions propagate to serve.
                block()
            } catch (exception: IllegalArgumentException) {
                router.buildJsonResponse(null, 400, exception.message ?: "Bad request", Status.BAD_REQUEST)
            }
        }
    }

    // Looks the name up in the query parameters first, then in a JSON request body.
    fun readParam(request: IHTTPSession, name: String): String {
        // When a query parameter of the same name exists, the method returns before the body is
        // parsed, so the body is never read.
        request.parameters[name]?.firstOrNull()?.let { return it }
        val files = HashMap<String, String>()
        // parseBody consumes the request body. For a non-form POST, NanoHTTPD stores the raw body
        // text under the postData key.
        request.parseBody(files)
        val postData = files["postData"].orEmpty()
        if (postData.isNotBlank()) {
            // The body must be a JSON object. Malformed JSON throws a Gson exception that is not
            // an IllegalArgumentException, so it reaches serve as a 500. Gson reads numbers as
            // Double here, so {"x":5} yields "5.0".
            val body: Map<*, *> = json.fromJson(postData, TypeToken.get(Map::class.java))
            body[name]?.toString()?.let { return it }
        }
        // A missing name yields an empty string rather than null, which leaves validation to the
        // caller.
        return ""
    }

    /**
     * Reads the whole asset as text and returns it as a 200 with the given MIME type. use closes
     * the reader even if building the response throws.
     */
    fun serveAsset(path: String, mimeType: String): Response {
        return context.assets.open(path).bufferedReader().use { source ->
            router.buildResponse(Status.OK, mimeType, source.readText())
        }
    }

    /**
     * The page needs a valid token, supplied in the header or in the token query parameter.
     */
    fun handleAdminPage(session: IHTTPSession): Response = withAdminToken(session) { serveAsset("admin/index.html", "text/html; charset=utf-8") }

    fun handleAdminScript(session: IHTTPSession): Response = serveAsset("admin/admin.js", "application/javascript; charset=utf-8")

    fun handleAdminStyle(session: IHTTPSession): Response = serveAsset("admin/admin.css", "text/css; charset=utf-8")

    /**
     * The number selects the branch in DebugAdminAction.invoke: 4 is status, 1 logs, 3 token
     * refresh, 2 reload and 0 reset.
     */
    fun handleStatus(session: IHTTPSession): Response = withAdminToken(session, DebugAdminAction(this, 4))

    fun handleLogs(session: IHTTPSession): Response = withAdminToken(session, DebugAdminAction(this, 1))

    fun handleRefreshToken(session: IHTTPSession): Response = withAdminToken(session, DebugAdminAction(this, 3))

    fun handleReload(session: IHTTPSession): Response = withAdminToken(session, DebugAdminAction(this, 2))

    fun handleReset(session: IHTTPSession): Response = withAdminToken(session, DebugAdminAction(this, 0))

    /**
     * ConfigOverrideAction gets the session because it reads its own parameters; 1 selects the
     * domain branch and 0 the entry URL branch.
     */
    fun handleDomainOverride(session: IHTTPSession): Response = withAdminToken(session, ConfigOverrideAction(this, session, 1))

    fun handleEntryUrlOverride(session: IHTTPSession): Response = withAdminToken(session, ConfigOverrideAction(this, session, 0))

    // Keeps the multipart "file" part in the app's cache under its own (base) name.
    fun handleUploadRequest(session: IHTTPSession): Response = withAdminToken(session) {
        val files = HashMap<String, String>()
        session.parseBody(files)
        // A missing "file" part throws IllegalArgumentException, which withAdminToken answers with
        // 400.
        val temp = files["file"] ?: throw IllegalArgumentException("Missing file")
        // NanoHTTPD puts the client's file name in the parameter with the part's field name.
        // File.name keeps only the last path segment, so "../x/a.png" is saved as "a.png", and
        // with no name the file is saved as "upload.bin".
        val name = File(session.parameters["file"]?.firstOrNull() ?: "upload.bin").name
        val saved = File(File(context.cacheDir, "admin_uploads").apply { mkdirs() }, name)
        // An earlier upload with the same name is replaced.
        File(temp).copyTo(saved, overwrite = true)
        // The reported size is read from the saved copy, not from the temporary file.
        router.buildSuccessResponse(mapOf("path" to saved.absolutePath, "size" to saved.length()))
    }
}
