package com.welvitra.come.model

/** A failed bridge call; [payload] is the error message's payload ({"code", "message"}). */
class BridgeFailure(val payload: Any?) : Exception((payload as? Map<*, *>)?.get("message")?.toString() ?: payload?.toString())
