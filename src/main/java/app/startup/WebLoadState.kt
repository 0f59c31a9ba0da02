package app.startup

import app.state.LoadState

/** The web page before any load and after one finished. */
object WebPageIdle : LoadState()

/** The web page's load states besides WebPageIdle and Error. */
object WebLoadState {
    /**
     * An anonymous object, so only identity matches it; toString gives it a readable name in logs.
     */
    val LOADING: LoadState = object : LoadState() {
        override fun toString() = "WebLoadState.LOADING"
    }
}
