// Stand-in for Compose ui-text/ui-graphics internals used by AndroidTextPaint (here StyledTextPaint): paint delegate, color alpha and shader alpha helpers.
package text.style

import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import kotlin.math.roundToInt

/** The color with its alpha multiplied by [alpha] (Compose's Color.modulate). */
fun Color.withAlpha(alpha: Float): Color =
    if (alpha.isNaN() || alpha >= 1f) this else copy(alpha = this.alpha * alpha)

object ShaderAlpha {
    fun apply(paint: TextPaint, alpha: Float) {
        if (alpha.isNaN()) return
        paint.alpha = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
    }
}

/** Wraps the platform paint (Compose's AndroidPaint). */
class PaintDelegate(@JvmField val paint: Paint) {
    @JvmField var blendMode: Int = 0

    fun setBlendMode(value: Int) {
        // Only stored; Compose's AndroidPaint also sets the blend mode on the platform paint.
        blendMode = value
    }

    fun setShader(shader: Shader?) {
        paint.shader = shader
    }

    /** 1 is stroke, anything else fill. */
    fun setDrawStyleFlag(flag: Int) {
        paint.style = if (flag == 1) Paint.Style.STROKE else Paint.Style.FILL
    }

    fun setStrokeJoin(join: StrokeJoin) {
        paint.strokeJoin = when (join) {
            StrokeJoin.Round -> Paint.Join.ROUND
            StrokeJoin.Bevel -> Paint.Join.BEVEL
            else -> Paint.Join.MITER
        }
    }

    fun setStrokeCap(cap: StrokeCap) {
        paint.strokeCap = when (cap) {
            StrokeCap.Round -> Paint.Cap.ROUND
            StrokeCap.Square -> Paint.Cap.SQUARE
            else -> Paint.Cap.BUTT
        }
    }
}
