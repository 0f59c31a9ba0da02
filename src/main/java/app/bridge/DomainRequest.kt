package app.bridge

/** A request to make [domain] the app's main domain. */
data class DomainRequest(val domain: String?)
