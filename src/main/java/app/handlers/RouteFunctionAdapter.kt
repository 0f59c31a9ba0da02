package app.handlers

import app.admin.AdminHttpServer
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

/**
 * A reference to one of [receiver]'s route handlers; [kind] picks the handler, the other
 * arguments name it.
 */
class RouteFunctionAdapter(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int
) : (IHTTPSession) -> Response {
    /**
     * kind selects the handler. Kinds 6 and 7 both serve the admin page, and any kind outside
     * 3..14 throws.
     */
    override fun invoke(session: IHTTPSession): Response {
        // A receiver that is not an AdminHttpServer, null included, throws here before any handler
        // runs.
        val server = receiver as AdminHttpServer
        return when (kind) {
            3 -> server.handleReload(session)
            4 -> server.handleReset(session)
            5 -> server.handleUploadRequest(session)
            6, 7 -> server.handleAdminPage(session)
            8 -> server.handleAdminScript(session)
            9 -> server.handleAdminStyle(session)
            10 -> server.handleStatus(session)
            11 -> server.handleLogs(session)
            12 -> server.handleRefreshToken(session)
            13 -> server.handleDomainOverride(session)
            14 -> server.handleEntryUrlOverride(session)
            else -> throw IllegalStateException("no route handler $kind")
        }
    }
}
