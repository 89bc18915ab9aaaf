package ai.belmelor.core.ui.document_capture

import ai.belmelor.core.scanning.pointclouds.Point2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws the square crop frame over the camera preview and dims everything outside it. The frame
 * is centred and its side is [FRAME_FRACTION] of the shorter view side.
 */
class DocumentCaptureOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val dimPaint = Paint().apply { color = Color.argb(128, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }

    private fun frame(): RectF {
        val half = minOf(width, height) * FRAME_FRACTION / 2f
        val cx = width / 2f
        val cy = height / 2f
        return RectF(cx - half, cy - half, cx + half, cy + half)
    }

    /**
     * The frame's corners in view coordinates: top-left, top-right, bottom-right, bottom-left.
     */
    fun getCorners(): List<Point2> {
        val f = frame()
        return listOf(Point2(f.left, f.top), Point2(f.right, f.top), Point2(f.right, f.bottom), Point2(f.left, f.bottom))
    }

    override fun onDraw(canvas: Canvas) {
        val f = frame()
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, f.top, dimPaint)
        canvas.drawRect(0f, f.bottom, w, h, dimPaint)
        canvas.drawRect(0f, f.top, f.left, f.bottom, dimPaint)
        canvas.drawRect(f.right, f.top, w, f.bottom, dimPaint)
        canvas.drawRect(f, framePaint)
    }

    companion object {
        private const val FRAME_FRACTION = 0.8f
    }
}
