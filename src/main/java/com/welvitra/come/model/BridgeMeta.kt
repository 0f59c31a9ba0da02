package com.welvitra.come.model

/** When and where a message was made, and the request id a reply answers. */
data class BridgeMeta(
    val ts: Long? = null,
    val src: String? = null,
    val replyTo: String? = null,
)
