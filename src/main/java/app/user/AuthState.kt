package app.user

/** The user's login state as the app knows it. */
enum class AuthState {
    /**
     * The only value, so every reader of AuthState gets Unknown.
     */
    Unknown
}
