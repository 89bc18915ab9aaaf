package ai.belmelor.core.ui.scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Darkens a band at the top and at the bottom of the scanner, each
 * [ScanView.VIGNETTE_PANEL_HEIGHT_FRACTION] of the height. ScanView places the flash button in the
 * top band and the stop button on the bottom band's edge.
 */
class ScanVignetteOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.argb(160, 0, 0, 0) }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val panel = h * ScanView.VIGNETTE_PANEL_HEIGHT_FRACTION
        canvas.drawRect(0f, 0f, w, panel, paint)
        canvas.drawRect(0f, h - panel, w, h, paint)
    }
}
