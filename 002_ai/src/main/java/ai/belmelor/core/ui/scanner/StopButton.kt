package ai.belmelor.core.ui.scanner

import ai.belmelor.core.scanning.poses.ProgressEstimate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * Pill-shaped "Stop" button whose fill grows with the scan progress score. A ring around it can be
 * shown, for example when the detector failed to load.
 */
class StopButton(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var progress = 0f
    private var ringVisible = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
    }

    init {
        // ScanView calls requestFocus() once scanning starts.
        isFocusable = true
    }

    fun setProgress(estimate: ProgressEstimate) {
        progress = estimate.score.coerceIn(0f, 1f)
        invalidate()
    }

    /**
     * Only the look changes. The click listener still fires.
     */
    fun setDisabledLook(disabled: Boolean) {
        alpha = if (disabled) 0.5f else 1f
    }

    fun setRingVisible(visible: Boolean) {
        ringVisible = visible
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = h / 2f
        val inset = RING_WIDTH_DP * resources.displayMetrics.density
        paint.style = Paint.Style.FILL
        paint.color = Color.DKGRAY
        canvas.drawRoundRect(inset, inset, w - inset, h - inset, r, r, paint)
        // The progress fill is the same pill clipped to the score's share of the width.
        canvas.save()
        canvas.clipRect(0f, 0f, w * progress, h)
        paint.color = COLOR_PROGRESS
        canvas.drawRoundRect(inset, inset, w - inset, h - inset, r, r, paint)
        canvas.restore()
        if (ringVisible) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = inset
            paint.color = Color.YELLOW
            canvas.drawRoundRect(inset / 2f, inset / 2f, w - inset / 2f, h - inset / 2f, r, r, paint)
            paint.style = Paint.Style.FILL
        }
        paint.color = Color.WHITE
        // Centres the text vertically on the baseline offset by half the font's ascent + descent.
        canvas.drawText("Stop", w / 2f, h / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
    }

    companion object {
        private const val RING_WIDTH_DP = 3f
        private val COLOR_PROGRESS = Color.parseColor("#00796B")
    }
}
