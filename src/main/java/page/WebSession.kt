package page

/** The web page a composed WebView belongs to; app.callbacks.ActionLambda kind 6 pairs it with that WebView for disposal. */
class WebSession
