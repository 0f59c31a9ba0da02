package com.welvitra.come.model

/** The codes an "error" message's payload carries. */
enum class BridgeCode(val code: String) {
    /**
     * code is the string an error payload carries; it always equals the constant's name.
     */
    INVALID_ACTION("INVALID_ACTION"),
    TIMEOUT("TIMEOUT"),
    HANDLER_ERROR("HANDLER_ERROR"),
}
