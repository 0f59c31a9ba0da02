package app.recovery

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf

/** Locals for the screens: [backPress] is the activity's back-press handler slot a screen fills while shown. */
object RecoveryLocals {
    /**
     * There is no default: reading it outside a provider throws at once.
     */
    val backPress = staticCompositionLocalOf<MutableState<(() -> Unit)?>> { error("LocalBackPress not provided") }
}
