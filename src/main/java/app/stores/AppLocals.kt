package app.stores

import androidx.compose.runtime.staticCompositionLocalOf

/** The app's stores as composition locals, provided at the top of the content. */
object AppLocals {
    val secureStore = staticCompositionLocalOf<PrefStore> { error("LocalSecureStore not provided") }
    val store = staticCompositionLocalOf<PrefStore> { error("LocalStore not provided") }
}
