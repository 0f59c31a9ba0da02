// Stand-in for Compose ui-unit's internal Density seen by DensityWithConverter (getter-style density/fontScale, sp<->px); only the members it overrides.
package app.density

import androidx.compose.ui.unit.TextUnit

interface Density {
    fun getDensity(): Float
    fun getFontScale(): Float
    fun toPx(sp: TextUnit): Float
    fun toSp(f: Float): TextUnit
}
