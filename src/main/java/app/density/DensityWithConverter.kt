/*
 * Adapts a Converter to the Density interface by storing density and fontScale and returning them
 * as given. Sp and px conversion is delegated to the converter's toPxValue and toSpValue rather
 * than computed from those two numbers. Equality and hashing cover all three fields, so two
 * instances match only when their converters also compare equal.
 */
package app.density

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import scaling.Converter
import androidx.compose.ui.unit.sp

private class DensityWithConverter(
    private val density: Float,
    private val fontScale: Float,
    private val converter: Converter
) : Density {
    override fun getDensity(): Float {
        return this.density
    }

    override fun getFontScale(): Float {
        return this.fontScale
    }

    override fun toPx(sp: TextUnit): Float {
        if (sp.type == TextUnitType.Sp) {
            return this.converter.toPxValue(sp.value)
        }
        // Only Sp-typed values are converted; an Em or Unspecified TextUnit reaches this throw
        // instead.
        throw IllegalStateException("Only Sp can convert to Px")
    }

    override fun toSp(f: Float): TextUnit {
        // The result is always tagged with the Sp unit type, so toPx accepts it back.
        return this.converter.toSpValue(f).sp
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is DensityWithConverter) {
            return false
        }
        // compareTo gives a total order on floats, so NaN matches NaN and 0.0 differs from -0.0,
        // consistent with Float.hashCode.
        return this.density.compareTo(obj.density) == 0 && this.fontScale.compareTo(obj.fontScale) == 0 && this.converter == obj.converter
    }

    override fun hashCode(): Int {
        return this.converter.hashCode() + (this.fontScale.hashCode() + this.density.hashCode() * 31) * 31
    }

    override fun toString(): String {
        val builder = StringBuilder("DensityWithConverter(density=")
        builder.append(this.density)
        builder.append(", fontScale=")
        builder.append(this.fontScale)
        builder.append(", converter=")
        builder.append(this.converter)
        builder.append(')')
        return builder.toString()
    }
}
