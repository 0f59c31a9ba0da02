/*
 * Provides a TextPaint that remembers the last blend mode, brush, color, draw style, shadow and
 * decoration applied, and skips platform calls when the same value comes again. Brush and color
 * share state: a solid color clears any shader brush, and a shader brush clears the remembered
 * color so the next color is applied again. A null draw style, shadow or decoration is ignored and
 * keeps the previous setting. Some settings go to the paint directly, others through a
 * PaintDelegate created on first use.
 */
package text.style

import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asAndroidPathEffect
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextDecoration

internal class StyledTextPaint(flags: Int) : TextPaint(flags) {

    private var delegate:             PaintDelegate? = null
    private var textDecoration:       TextDecoration? = null
    // 3 is SrcOver, a fresh paint's own mode.
    private var blendMode:            Int = 3
    private var shadow:               Shadow? = null
    private var brush:                Brush? = null
    private var shaderState:          State<Shader?>? = null
    private var brushSize:            Size? = null
    private var drawStyle:            DrawStyle? = null
    private var colorValue:           Color? = null

    /**
     * Creates the delegate on first access and reuses it afterwards.
     */
    val platformDelegate: PaintDelegate
        get() = delegate ?: PaintDelegate(this).also { delegate = it }

    fun setBlendMode(value: Int) {
        if (value == blendMode) return
        platformDelegate.setBlendMode(value)
        blendMode = value
    }

    fun applyBrush(newBrush: Brush?, newSize: Size, newAlpha: Float) {
        when (newBrush) {
            null -> {
                brush      = null
                brushSize  = null
                shaderState = null
                setShader(null)
            }
            is ShaderBrush -> {
                // True when either the brush or the size differs from the cached pair.
                val sizeChanged  = brush != newBrush || brushSize != newSize
                val sizeIsKnown  = newSize.isSpecified
                // With an unspecified size the previous shader state is kept. If there was none,
                // the shader is set to null below.
                if (sizeChanged && sizeIsKnown) {
                    brush     = newBrush
                    brushSize = newSize
                    // The shader is created lazily when the value is read, and cached until this
                    // state is replaced.
                    shaderState = derivedStateOf {
                        newBrush.createShader(newSize)
                    }
                }
                platformDelegate.setShader(shaderState?.value)
                // Clearing the cached color makes a later applyColor with the same color run again
                // instead of being skipped.
                colorValue = null
                ShaderAlpha.apply(this, newAlpha)
            }
            is SolidColor -> {
                // A solid brush goes through applyColor, which also drops any shader state.
                applyColor(newBrush.value.withAlpha(newAlpha))
            }
        }
    }

    fun applyColor(color: Color) {
        // An unspecified color leaves the current color and shader untouched.
        if (colorValue == color || color == Color.Unspecified) return
        colorValue = color
        setColor(color.toArgb())
        // With brush reset to null, the next ShaderBrush counts as changed and builds a new
        // shader.
        shaderState = null
        brush       = null
        brushSize   = null
        setShader(null)
    }

    fun setDrawStyle(value: DrawStyle?) {
        val sanitized = value ?: return
        if (drawStyle == sanitized) return
        drawStyle = sanitized
        when (sanitized) {
            // Fill sets only the style. Stroke width, miter, join, cap and path effect keep their
            // earlier values.
            Fill -> {
                style = Paint.Style.FILL
            }
            is Stroke -> {
                // 1 selects the stroke painting style
                platformDelegate.setDrawStyleFlag(1)
                platformDelegate.paint.strokeWidth            = sanitized.width
                platformDelegate.paint.strokeMiter            = sanitized.miter
                platformDelegate.setStrokeJoin(sanitized.join)
                platformDelegate.setStrokeCap(sanitized.cap)
                // The stroke's own path effect (a dash, say), or none.
                platformDelegate.paint.pathEffect             = sanitized.pathEffect?.asAndroidPathEffect()
            }
        }
    }

    fun setShadow(newShadow: Shadow?) {
        val sanitized = newShadow ?: return
        if (shadow == sanitized) return
        shadow = sanitized
        // Shadow.None removes the layer instead of drawing a shadow with no offset.
        if (sanitized == Shadow.None) {
            clearShadowLayer()
            return
        }
        // Android's setShadowLayer removes the shadow when the radius is 0, so a zero blur is sent
        // as Float.MIN_VALUE to keep a sharp shadow.
        setShadowLayer(
            if (sanitized.blurRadius == 0f) Float.MIN_VALUE else sanitized.blurRadius,
            sanitized.offset.x,
            sanitized.offset.y,
            sanitized.color.toArgb(),
        )
    }

    fun setTextDecoration(decoration: TextDecoration?) {
        val checked = decoration ?: return
        if (textDecoration == checked) return
        textDecoration = checked
        // The two flags are checked separately: Underline combined with LineThrough sets both, and
        // None clears both.
        isUnderlineText  = checked.contains(TextDecoration.Underline)
        isStrikeThruText = checked.contains(TextDecoration.LineThrough)
    }
}
