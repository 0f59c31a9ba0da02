package com.welvitra.come.model

/** The backend's response envelope: code 0 means success, msg explains a failure. */
data class ApiResponse<T>(
    val code: Int,
    val msg: String,
    val data: T?,
)
