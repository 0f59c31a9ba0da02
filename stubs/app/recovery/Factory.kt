// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): the default object a composition local creates.
package app.recovery

class Factory
