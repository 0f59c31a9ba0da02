package app.stores

import androidx.compose.runtime.staticCompositionLocalOf
import app.providers.DefaultProviders

/** The app's stores as composition locals, provided at the top of the content. */
object AppLocals {
    /**
     * The default applies only where no provider sets the local; kinds 12 and 13 must yield a
     * PrefStore, or the cast throws.
     */
    val secureStore = staticCompositionLocalOf { DefaultProviders(12).invoke() as PrefStore }
    val store = staticCompositionLocalOf { DefaultProviders(13).invoke() as PrefStore }
}
