package ai.belmelor.core.ui.manual_dimensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Wireframe box for the manual dimensions dialog. The edge of the field being typed (length, width
 * or height) is drawn thicker in the primary colour.
 */
class DimensionCubeView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var primaryColor = Color.GRAY
    private var lengthFocused = false
    private var widthFocused = false
    private var heightFocused = false
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun setPrimaryColor(color: Int) {
        primaryColor = color
        invalidate()
    }

    fun setLengthFocused(focused: Boolean) {
        lengthFocused = focused
        invalidate()
    }

    fun setWidthFocused(focused: Boolean) {
        widthFocused = focused
        invalidate()
    }

    fun setHeightFocused(focused: Boolean) {
        heightFocused = focused
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A front face of side s, with the back face shifted up and right by d.
        val s = minOf(width, height) * 0.6f
        val d = s * 0.4f
        val left = (width - s - d) / 2f
        val bottom = height - (height - s - d) / 2f
        val right = left + s
        val top = bottom - s
        fun edge(x1: Float, y1: Float, x2: Float, y2: Float, focused: Boolean = false) {
            paint.color = if (focused) primaryColor else Color.GRAY
            paint.strokeWidth = (if (focused) 4f else 1.5f) * density
            canvas.drawLine(x1, y1, x2, y2, paint)
        }
        edge(left, top, right, top)
        edge(right, top, right, bottom)
        edge(left + d, top - d, right + d, top - d)
        edge(right + d, top - d, right + d, bottom - d)
        edge(left, top, left + d, top - d)
        edge(right, top, right + d, top - d)
        // The three measured edges are drawn last so a focused one lies on top.
        edge(left, bottom, right, bottom, lengthFocused)
        edge(right, bottom, right + d, bottom - d, widthFocused)
        edge(left, bottom, left, top, heightFocused)
    }
}
