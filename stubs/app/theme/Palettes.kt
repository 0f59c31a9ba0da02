// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): material3's ColorScheme constructor in its compiled form (the colors, then the default masks).
package app.theme

object Palettes {
    @JvmStatic fun build(vararg values: Any): List<Any> = values.toList()
}
