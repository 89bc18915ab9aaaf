package ai.belmelor.core.ui.ply_renderer

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.pointclouds.Point3
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A GLSurfaceView that handles touch input for rotating and zooming the 3D model
 */
class TouchableGLSurfaceView(context: Context, private val renderer: PlyRenderer) :
    GLSurfaceView(context) {

    companion object {
        private const val TAG = "TouchableGLSurfaceView"
    }

    private var previousX: Float = 0f
    private var previousY: Float = 0f
    private var previousPanCenterX: Float = 0f
    private var previousPanCenterY: Float = 0f

    // Scale detector for pinch-to-zoom
    private val scaleDetector = ScaleGestureDetector(context, ScaleListener())

    // Tap detection for handle interaction
    private var touchDownTime: Long = 0
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    private var hasMoved: Boolean = false
    private val tapTimeThreshold = 300L // milliseconds
    private val tapDistanceThreshold = 20f // pixels

    // Callback for when a handle drag is complete
    var onHandleDragComplete: ((Point3) -> Unit)? = null

    /**
     * The scale detector sees every event first, so its pinch state is current before the
     * pointer-count checks. Always returning true keeps the rest of the gesture coming to this
     * view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Let the scale detector handle scaling events
        scaleDetector.onTouchEvent(event)

        when (event.pointerCount) {
            1 -> {
                // Single finger - check for handle manipulation or rotation
                val x = event.x
                val y = event.y

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Record touch down time and position for tap detection
                        touchDownTime = System.currentTimeMillis()
                        touchDownX = x
                        touchDownY = y
                        hasMoved = false

                        // Queue handle selection on GL thread
                        queueEvent {
                            val handleIndex = renderer.detectHandleTouch(x, y)
                            if (handleIndex >= 0 && renderer.showResizeHandles) {
                                renderer.selectHandle(handleIndex)
                                Log.d(TAG, "Handle $handleIndex selected")
                            }
                        }
                        previousX = x
                        previousY = y
                    }

                    MotionEvent.ACTION_UP -> {
                        val touchDuration = System.currentTimeMillis() - touchDownTime

                        // If a handle was being dragged, apply dimension changes
                        if (renderer.selectedHandleIndex >= 0 && hasMoved && renderer.selectedDimension >= 0) {
                            queueEvent {
                                // The dimensions are read before the handle is deselected, on the
                                // GL thread. The result then goes back to the UI thread through
                                // post.
                                val currentDimensions = renderer.getCurrentBoxDimensions()
                                renderer.deselectHandle()
                                renderer.clearSelectedDimension()

                                if (currentDimensions != null) {
                                    post {
                                        onHandleDragComplete?.invoke(currentDimensions)
                                    }
                                }
                            }
                        }
                        hasMoved = false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Check if we've moved far enough to be considered a drag
                        val dx = x - touchDownX
                        val dy = y - touchDownY
                        // Distance is measured from the touch-down point, not the last sample. For
                        // example, dx 12 and dy 16 give 20, which is not above 20, so it is still
                        // a tap. Once set, hasMoved stays true until the next ACTION_UP or
                        // ACTION_DOWN.
                        val distance = sqrt(dx * dx + dy * dy)

                        if (distance > tapDistanceThreshold) {
                            hasMoved = true
                        }

                        if (!scaleDetector.isInProgress) {
                            if (renderer.selectedHandleIndex >= 0 && renderer.selectedDimension >= 0 && hasMoved) {
                                // Dragging a handle - compute delta and update dimensions
                                val deltaX = x - previousX
                                val deltaY = y - previousY
                                // The delta is computed here and captured by value for the GL
                                // thread.
                                queueEvent {
                                    renderer.updateSingleDimensionFromDrag(deltaX, deltaY)
                                }
                                requestRender()
                            } else if (renderer.selectedHandleIndex < 0 || !hasMoved) {
                                // Not dragging a handle OR haven't moved yet - rotate the model
                                // Block rotation only if a handle is selected AND we're actively moving it
                                val rotDx = x - previousX
                                val rotDy = y - previousY
                                // The factor is half the pixel delta. Vertical motion changes
                                // angleX and horizontal motion changes angleY, so 40 px to the
                                // right adds 20 to angleY.
                                renderer.setRotation(
                                    renderer.angleX + rotDy * 0.5f,
                                    renderer.angleY + rotDx * 0.5f
                                )
                                requestRender()
                            }
                        }
                        // These are updated on every move, even when nothing was applied, so
                        // deltas always come from the last sample.
                        previousX = x
                        previousY = y
                    }
                }
            }

            2 -> {
                // Two fingers: handle pan if scale detector is not in progress
                if (!scaleDetector.isInProgress) {
                    handleTwoFingerPan(event)
                }
            }
        }

        // Update previous positions for the next ACTION_MOVE event
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.pointerCount == 2) {
            val remainingPointerIndex = if (event.actionIndex == 0) 1 else 0
            previousX = event.getX(remainingPointerIndex)
            previousY = event.getY(remainingPointerIndex)
        }

        return true
    }

    /**
     * Handles panning with two fingers by calculating the movement of their center point.
     */
    private fun handleTwoFingerPan(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 2) {
                    // The pan centre is the midpoint of pointers 0 and 1.
                    val panCenterX = (event.getX(0) + event.getX(1)) / 2f
                    val panCenterY = (event.getY(0) + event.getY(1)) / 2f

                    val deltaX = panCenterX - previousPanCenterX
                    val deltaY = panCenterY - previousPanCenterY

                    // 100 px of centre movement changes the pan by 0.2. Y is subtracted because
                    // screen Y grows downward.
                    val sensitivity = 0.002f
                    renderer.setPan(
                        renderer.panX + deltaX * sensitivity,
                        renderer.panY - deltaY * sensitivity
                    )

                    previousPanCenterX = panCenterX
                    previousPanCenterY = panCenterY
                    requestRender()
                }
            }
            // A second finger has been put down
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount == 2) {
                    previousPanCenterX = (event.getX(0) + event.getX(1)) / 2f
                    previousPanCenterY = (event.getY(0) + event.getY(1)) / 2f
                }
            }
        }
    }

    /**
     * Inner class to listen for pinch-to-zoom gestures.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The scale is multiplied and then clamped to [0.1, 10]. For example, 8 × 1.5 = 12
            // becomes 10.
            renderer.scale *= detector.scaleFactor
            // Clamp the scale to prevent extreme zoom levels
            renderer.scale = max(0.1f, min(renderer.scale, 10.0f))
            requestRender()
            return true
        }
    }
}
