/*
 * One reload request: a unique id, a reason and an optional entry URL.
 */
package app.bridge

data class WebReloadRequest(
    val id: Long,
    val reason: String,
    val entryUrl: String?
)
