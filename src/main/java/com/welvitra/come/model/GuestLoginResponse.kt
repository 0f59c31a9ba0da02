package com.welvitra.come.model

/** The guest login's data: loginStatus 1 when the account was created by this login, 0 when it existed. */
data class GuestLoginResponse(
    val uid: String,
    val loginStatus: Int,
    val accessToken: String,
    val refreshToken: String,
)
