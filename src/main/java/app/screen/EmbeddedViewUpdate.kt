package app.screen

/** The update step of an embedded view (kind 0: the WebView needs none, it updates itself). */
class EmbeddedViewUpdate(private val kind: Int) : (Any?) -> Unit {
    /**
     * The body is empty for every kind.
     */
    override fun invoke(view: Any?) {}
}
