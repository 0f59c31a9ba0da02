package app.gate

/**
 * Where the app start stands: Loading, then GuestLoginWaiting while the guest login runs,
 * HumanVerification when the login asks for it, and Ready once the start may show the web page.
 */
abstract class StartupGate(kind: Int) {
    /** Nothing decided yet: the start shows its loading cover. */
    object Loading : StartupGate(19)
}
