/*
 * Turns touches on the GL surface into renderer changes. One finger either drags a selected resize
 * handle or rotates the model, a two-finger pinch scales it through ScaleGestureDetector, and a
 * two-finger move pans it. Handle hit-testing, handle resizing and the end-of-drag readout are
 * queued to the GL thread with queueEvent. Rotation, pan and scale are set directly from the UI
 * thread, and each change is followed by requestRender. When a handle drag ends, the new box size
 * is posted back to the UI thread through onHandleDragComplete.
 */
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
 * Custom GLSurfaceView that handles multi-touch gestures:
 * - Single finger drag: Rotate the point cloud OR drag handle to resize
 * - Tap on handle: Select and drag to resize individual dimension
 * - Two finger pinch: Scale (zoom) the point cloud
 * - Two finger pan: Pan the point cloud
 */
class TouchableGLSurfaceView(context: Context, private val renderer: PlyRenderer) : GLSurfaceView(context) {

    init {
        // Asks GLSurfaceView to keep the EGL context across onPause, so loaded GL data can survive
        // a pause where the device allows it.
        setPreserveEGLContextOnPause(true)
    }

    /**
     * Last single-finger position. Rotation and resize deltas are measured from it, and it moves
     * on down, move and pointer-up events.
     */
    private var previousX: Float = 0f
    private var previousY: Float = 0f
    private var previousPanCenterX: Float = 0f
    private var previousPanCenterY: Float = 0f
    private val scaleDetector = ScaleGestureDetector(context, ScaleListener())

    // Track touch start for tap detection
    private var touchDownTime: Long = 0
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    /**
     * Set once the finger goes more than tapDistanceThreshold from the touch-down point. Until
     * then, single-finger motion rotates even when a handle is selected.
     */
    private var hasMoved: Boolean = false
    private val tapTimeThreshold = 300L  // ms
    private val tapDistanceThreshold = 20f     // pixels

    /**
     * Receives the box dimensions read after a single-dimension handle drag, invoked on the UI
     * thread.
     */
    var onHandleDragComplete: ((Point3) -> Unit)? = null
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Handle scale gestures (two-finger pinch)
        scaleDetector.onTouchEvent(event)

        // The scale detector has already seen this event, so isInProgress below reflects the
        // current pinch.
        when (event.pointerCount) {
            1 -> {
                val x = event.x
                val y = event.y

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownTime = System.currentTimeMillis()
                        touchDownX = x
                        touchDownY = y
                        hasMoved = false

                        // Check if touching a handle to start resize
                        queueEvent {
                            // Runs on the GL thread. A hit only counts while resize handles are
                            // shown, and a miss leaves any earlier selection as it was.
                            val handleIndex = renderer.detectHandleTouch(x, y)
                            if (handleIndex >= 0 && renderer.showResizeHandles) {
                                renderer.selectHandle(handleIndex)
                                Log.d("TouchableGLSurfaceView", "Handle $handleIndex selected")
                            }
                        }

                        previousX = x
                        previousY = y
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Check if we've moved enough to count as a drag
                        val deltaFromStart = sqrt((x - touchDownX) * (x - touchDownX) +
                                                   (y - touchDownY) * (y - touchDownY))
                        // Example: a move of 12 px right and 16 px down is exactly 20 px, which
                        // does not exceed the threshold, so hasMoved stays false.
                        if (deltaFromStart > tapDistanceThreshold) {
                            hasMoved = true
                        }

                        if (!scaleDetector.isInProgress) {
                            // If handle is selected AND we've moved enough, drag it to resize
                            if (renderer.selectedHandleIndex >= 0 && renderer.selectedDimension >= 0 && hasMoved) {
                                // The deltas are computed here and captured by value, so the
                                // queued resize uses this event's motion even if it runs later.
                                val deltaX = x - previousX
                                val deltaY = y - previousY

                                queueEvent {
                                    renderer.updateSingleDimensionFromDrag(deltaX, deltaY)
                                }
                                requestRender()
                            } else if (renderer.selectedHandleIndex < 0 || !hasMoved) {
                                // Otherwise rotate the model
                                val deltaX = x - previousX
                                val deltaY = y - previousY

                                // Vertical motion tilts about X and horizontal motion about Y, at
                                // 0.5 per pixel. For example, a 10 px drag right adds 5 to angleY.
                                renderer.setRotation(
                                    renderer.angleX + deltaY * 0.5f,
                                    renderer.angleY + deltaX * 0.5f
                                )
                                requestRender()
                            }
                        }

                        previousX = x
                        previousY = y
                    }

                    MotionEvent.ACTION_UP -> {
                        val touchDuration = System.currentTimeMillis() - touchDownTime

                        // Finish drag operation - deselect handle and notify
                        if (renderer.selectedHandleIndex >= 0 && hasMoved) {
                            // Only a moved drag with a chosen dimension reports and deselects; in
                            // any other case the handle stays selected.
                            if (renderer.selectedDimension >= 0) {
                                // Single dimension was dragged - save the new dimensions
                                queueEvent {
                                    // The size is read before the selection is cleared. A null
                                    // result skips the callback but still clears the selection.
                                    val newDimensions = renderer.getCurrentBoxDimensions()

                                    renderer.deselectHandle()
                                    renderer.clearSelectedDimension()

                                    // Notify on UI thread
                                    newDimensions?.let { dims ->
                                        post {
                                            onHandleDragComplete?.invoke(dims)
                                        }
                                    }
                                }
                            }
                        }

                        hasMoved = false
                    }
                }
            }
            2 -> {
                // Panning waits while a pinch is active, so zooming does not also shift the model.
                if (!scaleDetector.isInProgress) {
                    // two finger pan
                    handleTwoFingerPan(event)
                }
            }
        }

        // Move the previous touch position to the remaining finger when one finger is lifted
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.pointerCount == 2) {
            // The surviving finger becomes the rotation origin. Without this, the next one-finger
            // move would jump by the distance between the two fingers.
            val remainingIndex = if (event.actionIndex == 0) 1 else 0
            previousX = event.getX(remainingIndex)
            previousY = event.getY(remainingIndex)
        }

        return true
    }

    private fun handleTwoFingerPan(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount == 2) {
                    // The pan origin is the midpoint of the first two pointers, set when the
                    // second finger lands.
                    previousPanCenterX = (event.getX(0) + event.getX(1)) / 2f
                    previousPanCenterY = (event.getY(0) + event.getY(1)) / 2f
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 2) {
                    val centerX = (event.getX(0) + event.getX(1)) / 2f
                    val centerY = (event.getY(0) + event.getY(1)) / 2f

                    val deltaX = centerX - previousPanCenterX
                    val deltaY = centerY - previousPanCenterY

                    // Example: a 100 px midpoint move changes pan by 0.2. Y is subtracted because
                    // screen Y grows downward.
                    val panSensitivity = 0.002f
                    renderer.setPan(
                        renderer.panX + deltaX * panSensitivity,
                        renderer.panY - deltaY * panSensitivity
                    )

                    previousPanCenterX = centerX
                    previousPanCenterY = centerY
                    requestRender()
                }
            }
        }
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each pinch step multiplies the scale, which is then clamped to 0.1..10. For example,
            // 8 × 1.5 = 12 becomes 10.
            renderer.scale *= detector.scaleFactor
            // Limit scale
            renderer.scale = max(0.1f, min(renderer.scale, 10.0f))
            requestRender()
            return true
        }
    }
}
