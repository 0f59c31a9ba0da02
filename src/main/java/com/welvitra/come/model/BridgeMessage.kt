package com.welvitra.come.model

/**
 * One message between the page and the app: a "request" (answered by a "response" or "error"
 * whose meta.replyTo is the request's id) or an "event" (never answered).
 */
data class BridgeMessage(
    val id: String,
    val type: String,
    val action: String,
    val payload: Any? = null,
    val meta: BridgeMeta? = null,
)
