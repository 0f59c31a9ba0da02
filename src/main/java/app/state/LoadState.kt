package app.state

/** The load state of a page: app.startup.Error carries a failure; the web page adds its idle and loading states. */
abstract class LoadState
