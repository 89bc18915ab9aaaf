/*
 * Draws the detector's boxes over a camera preview, each mapped from image pixels into view
 * coordinates and marked with a crosshair, a progress ring, an optional pie, and a percentage or
 * checkmark at its centre. Once progress first reaches 1, it also plays an expanding wave.
 * updateDetections stores the image size and normalised rotation, maps each box through
 * mapImageToScreen and passes the result to animateTo, which either sets displayedBoxes at once or
 * interpolates from the previous rects with a ValueAnimator. setProgress sets the score and colour
 * and starts or re-arms the wave, and onDraw reads all this state on each invalidate. Both
 * animators are cancelled on detach.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.scanning.poses.PoseManager
import ai.belmelor.core.scanning.yolo.Detection
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.hypot

/**
 * Draws detection boxes on top of the camera preview.
 * Bounding boxes arrive in "image space" from the detector and get
 * rotated+scaled+offset based on the image rotation.
 */

internal class DetectionOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Image size from the last updateDetections call; while either is zero, mapImageToScreen
     * returns null and no boxes are shown.
     */
    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * updateDetections keeps this in 0..359; only 90, 180 and 270 are rotated, and any other value
     * maps boxes unrotated.
     */
    private var rotationDegrees = 90

    /**
     * A box already in view coordinates; label and confidence travel with it so each animator
     * frame can rebuild the list.
     */
    private data class DisplayedBox(
        val label: String,
        val confidence: Float,
        val rect: RectF,
    )

    /**
     * The list is replaced as a whole by animateTo or by each animator frame, not edited; onDraw
     * and startCompleteWave read it.
     */
    private var displayedBoxes: List<DisplayedBox> = emptyList()
    private var boxAnimator: ValueAnimator? = null
    private var completeWaveAnimator: ValueAnimator? = null

    /**
     * Clamped to 0..1 by setProgress; drives the ring sweep, the pie, the percent text and the
     * checkmark.
     */
    private var progress: Float = 0f
    private var progressColor: Int = COLOR_RED
    /**
     * Latch so the wave plays once per climb to 1; only resetCompleteWave clears it, when progress
     * drops below 1.
     */
    private var hasTriggeredCompleteWave: Boolean = false
    /**
     * Runs 0 to 1; drawCompleteWave draws nothing at exactly 0 or 1, so the wave disappears by
     * itself when the animation ends.
     */
    private var completeWaveProgress: Float = 0f
    /**
     * Wave centre in view coordinates; startCompleteWave overwrites it each time a wave starts.
     */
    private var completeWaveOriginX: Float = 0f
    private var completeWaveOriginY: Float = 0f

    private val boxPaint = Paint().apply {
        color = Color.argb(220, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3f
        isAntiAlias = true
    }
    private val labelPaint = Paint().apply {
        color = Color.TRANSPARENT
        textSize = 32f
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val labelBackgroundPaint = Paint().apply {
        color = Color.TRANSPARENT
        style = Paint.Style.FILL
    }

    /**
     * The stroke widths of the ring, arc and checkmark paints are set in onDraw from the display
     * density.
     */
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_TRACK
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val checkmarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_GREEN
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val crosshairPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(128, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val piePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val completeWaveFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = COLOR_GREEN
    }
    private val completeWaveRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = COLOR_GREEN
    }
    private val progressTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 245, 245, 245)
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    /**
     * Reused on every draw instead of being allocated per frame.
     */
    private val progressRect = RectF()
    private val pieRect = RectF()
    private val checkmarkPath = Path()

    /**
     * The setter skips the redraw when the value is unchanged.
     */
    var showProgressPie: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * wasAlreadyComplete is read before progress is overwritten, so the wave starts only on the
     * step into completion. For example, 0.8 then a score of 1.2 clamps to 1 and starts it; a
     * following 1.0 does nothing; a following 0.9 re-arms it.
     */
    fun setProgress(estimate: PoseManager.ProgressEstimate) {
        val wasAlreadyComplete = progress >= 1f
        progress = estimate.score.coerceIn(0f, 1f)
        progressColor = when (estimate.quality) {
            PoseManager.ProgressQuality.POOR -> COLOR_RED
            PoseManager.ProgressQuality.ADEQUATE -> COLOR_YELLOW
            PoseManager.ProgressQuality.GOOD -> COLOR_GREEN
        }
        if (progress >= 1f && !wasAlreadyComplete) {
            startCompleteWave()
        } else if (progress < 1f) {
            resetCompleteWave()
        }
        invalidate()
    }

    /**
     * startCompleteWave replaces these values with its own origin, so a value set here only moves
     * a wave that is already running.
     */
    fun setCompleteWaveOrigin(x: Float, y: Float) {
        completeWaveOriginX = x
        completeWaveOriginY = y
    }

    private fun startCompleteWave() {
        if (hasTriggeredCompleteWave) return
        hasTriggeredCompleteWave = true
        // The origin is the centre of the first displayed box, or the view centre when no box is
        // shown.
        val firstBoxRect = displayedBoxes.firstOrNull()?.rect
        completeWaveOriginX = firstBoxRect?.centerX() ?: (width / 2f)
        completeWaveOriginY = firstBoxRect?.centerY() ?: (height / 2f)
        // Stops any earlier wave animator so two listeners never write completeWaveProgress at
        // once.
        completeWaveAnimator?.cancel()
        completeWaveAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = COMPLETE_WAVE_DURATION_MS
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener {
                completeWaveProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Zeroing progress makes drawCompleteWave stop drawing on the next frame.
     */
    private fun resetCompleteWave() {
        hasTriggeredCompleteWave = false
        completeWaveAnimator?.cancel()
        completeWaveAnimator = null
        completeWaveProgress = 0f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val viewBounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val saveCount = canvas.save()
        // Everything below is clipped to the view; the saved state is restored at the end of
        // onDraw.
        canvas.clipRect(viewBounds)

        // Drawn first so the boxes and rings paint over the wave.
        drawCompleteWave(canvas)

        val density = resources.displayMetrics.density
        val strokePx = PROGRESS_STROKE_DP * density
        // The radius is measured to the middle of the stroke, so the ring's outer edge sits at
        // PROGRESS_RADIUS_DP. At density 2 the stroke is 6 px and r = 36 − 3 = 33 px.
        val progressRadiusPx = PROGRESS_RADIUS_DP * density - strokePx / 2f

        trackPaint.strokeWidth = strokePx
        arcPaint.strokeWidth = strokePx
        arcPaint.color = progressColor
        checkmarkPaint.strokeWidth = strokePx
        // Text is 0.7 of the ring radius, 23.1 px in the density-2 example.
        progressTextPaint.textSize = progressRadiusPx * 0.7f
        if (showProgressPie) {
            // Same hue as the ring, but translucent.
            piePaint.color = Color.argb(140, Color.red(progressColor), Color.green(progressColor), Color.blue(progressColor))
        }

        displayedBoxes.forEach { box ->
            val rect = RectF(box.rect)
            // Intersect clips a copy to the view, so displayedBoxes keeps its own rects; boxes
            // fully outside the view are skipped.
            if (!rect.intersect(viewBounds)) return@forEach

            canvas.drawRect(rect, boxPaint)

            // The crosshair, ring and centre content are skipped when the computed radius is not
            // positive.
            if (progressRadiusPx > 0f) {
                val cx = rect.centerX()
                val cy = rect.centerY()
                val r = progressRadiusPx

                // Crosshair arms, drawn only outside the ring.
                val crossLen = r * 2.6f
                // The arms start at the ring's outer edge and run to 2.6r; with r = 33 and stroke
                // 6 they span 36 to 85.8 px from the centre.
                val crossGap = r + strokePx / 2f
                canvas.drawLine(cx - crossLen, cy, cx - crossGap, cy, crosshairPaint)
                canvas.drawLine(cx + crossGap, cy, cx + crossLen, cy, crosshairPaint)
                canvas.drawLine(cx, cy - crossLen, cx, cy - crossGap, crosshairPaint)
                canvas.drawLine(cx, cy + crossGap, cx, cy + crossLen, crosshairPaint)

                // Pie fill, growing from the top clockwise as progress goes 0→1.
                if (showProgressPie && progress > 0f) {
                    // The pie stops at the ring's inner edge, so the fill sits inside the stroke.
                    val pieRadius = r - strokePx / 2f
                    pieRect.set(cx - pieRadius, cy - pieRadius, cx + pieRadius, cy + pieRadius)
                    // Angle −90 is the top, since Android measures from three o'clock clockwise;
                    // useCenter true turns the sweep into a wedge.
                    canvas.drawArc(pieRect, -90f, 360f * progress, true, piePaint)
                }

                canvas.drawCircle(cx, cy, r, trackPaint)
                progressRect.set(cx - r, cy - r, cx + r, cy + r)
                // useCenter false draws only the coloured arc, over the full grey track.
                canvas.drawArc(progressRect, -90f, 360f * progress, false, arcPaint)

                if (progress >= 1f) {
                    drawCheckmark(canvas, cx, cy, r)
                } else {
                    // toInt truncates, so 0.999 shows 99%; 100% is never shown because progress 1
                    // draws the checkmark instead.
                    val percentText = "${(progress * 100).toInt()}%"
                    // Ascent is negative and descent positive, so subtracting half their sum from
                    // cy centres the glyphs vertically on the ring.
                    val baselineY = cy - (progressTextPaint.descent() + progressTextPaint.ascent()) / 2f
                    canvas.drawText(percentText, cx, baselineY, progressTextPaint)
                }
            }

            // Confidence is printed with two decimals, for example "label 0.87".
            val text = "${box.label} ${"%.2f".format(box.confidence)}"
            val textWidth = labelPaint.measureText(text)
            val textHeight = labelPaint.textSize + 8f
            var textTop = rect.top - textHeight
            // If the label would go above the view, it is placed inside the box, starting at the
            // box's top edge.
            if (textTop < 0f) textTop = rect.top.toFloat()
            var textLeft = rect.left
            // The label (text plus 8 px padding) is shifted left to stay inside the right edge,
            // but never past x = 0.
            if (textLeft + textWidth + 8f > viewBounds.right) {
                textLeft = (viewBounds.right - textWidth - 8f).coerceAtLeast(0f)
            }
            val labelRect = RectF(textLeft, textTop, textLeft + textWidth + 8f, textTop + textHeight)
            canvas.drawRect(labelRect, labelBackgroundPaint)
            canvas.drawText(text, textLeft + 4f, textTop + textHeight - 4f, labelPaint)
        }

        canvas.restoreToCount(saveCount)
    }

    private fun drawCompleteWave(canvas: Canvas) {
        // Zero means not running or reset, and one means finished; neither case draws anything.
        if (completeWaveProgress <= 0f || completeWaveProgress >= 1f) return
        if (width <= 0 || height <= 0) return

        // Radius needed to cover the whole screen diagonally from the origin
        val maxRadius = hypot(width.toDouble(), height.toDouble()).toFloat()
        // In a 1080×2400 view, maxRadius ≈ 2632 px, so at progress 0.5 the radius is about 1316
        // px.
        val currentRadius = completeWaveProgress * maxRadius

        // Alpha fades linearly with progress; at 0.5 the fill is 45 and the ring 80.
        val fillAlpha = (COMPLETE_WAVE_FILL_MAX_ALPHA * (1f - completeWaveProgress)).toInt()
        completeWaveFillPaint.alpha = fillAlpha.coerceIn(0, 255)
        canvas.drawCircle(completeWaveOriginX, completeWaveOriginY, currentRadius, completeWaveFillPaint)

        // The ring sits just inside the edge of the fill.
        val ringRadius = currentRadius * 0.92f
        val ringAlpha = (COMPLETE_WAVE_RING_MAX_ALPHA * (1f - completeWaveProgress)).toInt()
        completeWaveRingPaint.alpha = ringAlpha.coerceIn(0, 255)
        // The stroke narrows from 50 px at the start towards 2 px at the end.
        completeWaveRingPaint.strokeWidth = COMPLETE_WAVE_RING_STROKE_MAX_PX * (1f - completeWaveProgress) + 2f
        canvas.drawCircle(completeWaveOriginX, completeWaveOriginY, ringRadius, completeWaveRingPaint)
    }

    private fun drawCheckmark(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        // The checkmark spans ±0.405 of the ring radius horizontally and ±0.315 vertically around
        // the centre.
        val checkSize = radius * 0.9f
        checkmarkPath.reset()
        // Start at left endpoint
        checkmarkPath.moveTo(cx - checkSize * 0.45f, cy)
        // Short downstroke to the bottom vertex
        checkmarkPath.lineTo(cx - checkSize * 0.1f, cy + checkSize * 0.35f)
        // Long upstroke to the right endpoint
        checkmarkPath.lineTo(cx + checkSize * 0.45f, cy - checkSize * 0.35f)
        canvas.drawPath(checkmarkPath, checkmarkPaint)
    }

    /**
     * If the view has not been laid out, every box maps to null and the displayed boxes are
     * cleared.
     */
    fun updateDetections(
        newDetections: List<Detection>,
        imageWidth: Int,
        imageHeight: Int,
        rotationDegrees: Int
    ) {
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
        // Wraps any integer into 0..359; for example, −90 becomes 270 and 450 becomes 90.
        this.rotationDegrees = ((rotationDegrees % 360) + 360) % 360

        val target = newDetections.mapNotNull { detection ->
            mapImageToScreen(detection.boundingBox)?.let { rect ->
                DisplayedBox(detection.label, detection.confidence, RectF(rect))
            }
        }
        animateTo(target)
    }

    private fun animateTo(target: List<DisplayedBox>) {
        // A cancelled animation leaves its last frame in displayedBoxes, and those rects become
        // the new start points.
        boxAnimator?.cancel()

        if (target.isEmpty()) {
            displayedBoxes = emptyList()
            invalidate()
            return
        }

        // Each box starts from the previous box at the same index, else from the
        // best-overlapping previous box, else from its own target rect.
        val startRects = target.mapIndexed { index, t ->
            val existing = displayedBoxes.getOrNull(index)
            when {
                existing != null -> RectF(existing.rect)
                else -> {
                    // The overlap search only runs for targets beyond the previous box count,
                    // since any lower index always reuses the same-index box. A best match with
                    // IoU of 0.1 or less is ignored, so that box appears directly at its target.
                    val nearest = displayedBoxes.maxByOrNull { iou(it.rect, t.rect) }
                    val nearestRect = if (nearest != null && iou(nearest.rect, t.rect) > 0.1f) nearest.rect else null
                    RectF(nearestRect ?: t.rect)
                }
            }
        }

        // RectF equality compares the four coordinates, so identical start and target rects need
        // no animation.
        val nothingChanged = startRects.zip(target).all { (s, t) -> s == t.rect }
        if (displayedBoxes.isEmpty() || nothingChanged) {
            // Rects are copied so later changes to the target list cannot reach the displayed
            // boxes.
            displayedBoxes = target.map { it.copy(rect = RectF(it.rect)) }
            invalidate()
            return
        }

        // These snapshots are captured by the listener, so later calls build new lists instead of
        // disturbing this animation's data.
        val startRectsSaved = startRects
        val targetRectsSaved = target.map { RectF(it.rect) }
        val labelsSaved = target.map { it.label }
        val confidencesSaved = target.map { it.confidence }

        boxAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ANIMATION_DURATION_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val t = it.animatedValue as Float
                // Each frame builds a fresh list, keeping the replace-not-edit rule for
                // displayedBoxes.
                displayedBoxes = startRectsSaved.indices.map { i ->
                    DisplayedBox(labelsSaved[i], confidencesSaved[i], lerpRect(startRectsSaved[i], targetRectsSaved[i], t))
                }
                invalidate()
            }
            start()
        }
    }

    /**
     * Each edge is interpolated separately; a left edge going from 100 to 200 at t = 0.25 gives
     * 125.
     */
    private fun lerpRect(a: RectF, b: RectF, t: Float): RectF = RectF(
        a.left + (b.left - a.left) * t,
        a.top + (b.top - a.top) * t,
        a.right + (b.right - a.right) * t,
        a.bottom + (b.bottom - a.bottom) * t,
    )

    /**
     * Intersection over union; two 10×10 boxes offset by 5 px horizontally give 50 / 150 = 0.33.
     */
    private fun iou(a: RectF, b: RectF): Float {
        val left = maxOf(a.left, b.left)
        val top = maxOf(a.top, b.top)
        val right = minOf(a.right, b.right)
        val bottom = minOf(a.bottom, b.bottom)
        val intersection = maxOf(0f, right - left) * maxOf(0f, bottom - top)
        // Boxes that only touch or do not meet return 0 without computing areas.
        if (intersection <= 0f) return 0f
        val areaA = a.width() * a.height()
        val areaB = b.width() * b.height()
        val union = areaA + areaB - intersection
        // Guards against division by zero when both rects are degenerate.
        return if (union > 0f) intersection / union else 0f
    }

    private fun mapImageToScreen(imageBox: Detection.BoundingBoxPx): RectF? {
        // Needs both a known image size and a laid-out view; otherwise the box is dropped.
        if (imageWidth == 0 || imageHeight == 0 || width == 0 || height == 0) return null

        // Rotate image-space coords into display-space
        val (rotated, dispW, dispH) = when (rotationDegrees) {
            // This is a clockwise quarter turn. In a 640×480 image, the box x=100, y=50, w=40,
            // h=30 becomes x = 480 − 50 − 30 = 400, y = 100, w = 30, h = 40 in a 480×640 frame.
            90  -> Triple(
                Detection.BoundingBoxPx(imageHeight - imageBox.y - imageBox.height, imageBox.x, imageBox.height, imageBox.width),
                imageHeight, imageWidth
            )
            // Mirrors both axes; the frame size is unchanged.
            180 -> Triple(
                Detection.BoundingBoxPx(imageWidth - imageBox.x - imageBox.width, imageHeight - imageBox.y - imageBox.height, imageBox.width, imageBox.height),
                imageWidth, imageHeight
            )
            // The counter-clockwise quarter turn; the same box becomes x = 50, y = 640 − 100 − 40
            // = 500, w = 30, h = 40.
            270 -> Triple(
                Detection.BoundingBoxPx(imageBox.y, imageWidth - imageBox.x - imageBox.width, imageBox.height, imageBox.width),
                imageHeight, imageWidth
            )
            else -> Triple(imageBox, imageWidth, imageHeight)
        }

        // The larger factor makes the frame cover the whole view and splits the overflow evenly,
        // giving a negative offset. A 480×640 frame in a 1080×2400 view scales by max(2.25, 3.75)
        // = 3.75 and shifts by x −360, y 0.
        val scale = maxOf(width.toFloat() / dispW, height.toFloat() / dispH)
        val offsetX = (width - dispW * scale) / 2f
        val offsetY = (height - dispH * scale) / 2f

        val screenX = rotated.x * scale + offsetX
        val screenY = rotated.y * scale + offsetY
        return RectF(screenX, screenY, screenX + rotated.width * scale, screenY + rotated.height * scale)
    }

    /**
     * Cancelling both animators stops their listeners from invalidating a view that is no longer
     * attached.
     */
    override fun onDetachedFromWindow() {
        boxAnimator?.cancel()
        boxAnimator = null
        completeWaveAnimator?.cancel()
        completeWaveAnimator = null
        super.onDetachedFromWindow()
    }

    companion object {
        private const val ANIMATION_DURATION_MS = 0L
        private const val COMPLETE_WAVE_DURATION_MS = 1100L
        private const val COMPLETE_WAVE_FILL_MAX_ALPHA = 90
        private const val COMPLETE_WAVE_RING_MAX_ALPHA = 160
        private const val COMPLETE_WAVE_RING_STROKE_MAX_PX = 48f
        private const val PROGRESS_RADIUS_DP = 18f
        private const val PROGRESS_STROKE_DP = 3f
        private val COLOR_TRACK = Color.parseColor("#FF9E9E9E")
        private val COLOR_RED = Color.parseColor("#FFE45B5B")
        private val COLOR_YELLOW = Color.parseColor("#FFF5C542")
        private val COLOR_GREEN = Color.parseColor("#FF4CAF50")
    }
}
