// Stand-in for Compose ui's draw/measure scope as u0.G_2 (d.A() = size, getLayoutDirection).
package u0

import androidx.compose.ui.unit.LayoutDirection

class G_2(@JvmField val d: SizeSource, private val layoutDirection: LayoutDirection) {
    fun getLayoutDirection(): LayoutDirection = layoutDirection

    interface SizeSource {
        fun A(): Long
    }
}
