/*
 * Lets code outside the view drive a PlyRenderer through its TouchableGLSurfaceView. bind stores
 * both objects and hooks the view's drag-complete callback. After that, each command is queued
 * onto the GL thread with queueEvent and followed by requestRender. Box state comes back as
 * PointCloudBox values through onDimensionsChanged or the captureCurrentState callback. Before
 * bind or after unbind, every call does nothing.
 */
package ai.belmelor.core.ui.ply_renderer

import ai.belmelor.core.common.Log
import ai.belmelor.core.files.DracoFiles
import ai.belmelor.core.files.PLYFiles
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudBox
import ai.belmelor.core.shipments.models.Dimensions

/**
 * Controller to manage the PLY renderer from outside the AndroidView.
 */
class PlyRendererController {
    private var glView: TouchableGLSurfaceView? = null
    private var renderer: PlyRenderer? = null

    var onDimensionsChanged: ((PointCloudBox) -> Unit)? = null

    fun bind(view: TouchableGLSurfaceView, renderer: PlyRenderer) {
        this.glView = view
        this.renderer = renderer

        // The lambda captures the renderer argument, not the field. The box keeps the renderer's
        // current center, falling back to the origin, and takes its size from the drag.
        view.onHandleDragComplete = { newSize ->
            val box = PointCloudBox(renderer.currentBoxCenter ?: Point3(0f, 0f, 0f), newSize)

            onDimensionsChanged?.invoke(box)
        }
    }

    fun unbind() {
        this.glView = null
        this.renderer = null
    }

    fun loadData(bytes: ByteArray) {
        // With no bound view, the bytes are never parsed. Otherwise parsing runs on the calling
        // thread, and only the renderer update is queued to the GL thread.
        val view = glView ?: return

        // 1. Parse the bytes (PLY if it looks like one, otherwise Draco)
        val parsedData = if (PLYFiles.looksLikePly(bytes)) PLYFiles.read(bytes) else DracoFiles.read(bytes)

        // DEBUGGING: Log the actual count

        Log.d("PlyRendererController", "Point cloud size: ${parsedData.vertices.size}")

        // 2. Queue the load on the GL Thread
        view.queueEvent {

            renderer?.clearData()
            renderer?.loadParsedPLYData(parsedData)
        }
        // 3. Request a render so we see the update immediately
        view.requestRender()
    }

    fun setEditingMode(enabled: Boolean) {
        glView?.queueEvent { renderer?.showResizeHandles = enabled }
        glView?.requestRender()
    }

    fun setBoxCenter(center: Point3) {
        glView?.queueEvent { renderer?.setBoxCenter(center) }
        glView?.requestRender()
    }

    fun setBoxDimensions(size: Dimensions) {
        glView?.queueEvent { renderer?.setBoxDimensions(size) }
        glView?.requestRender()
    }

    fun resetCamera() {
        glView?.queueEvent {
            renderer?.setRotation(0f, 0f)
            renderer?.setPan(0f, 0f)
            renderer?.scale = 1f
        }
        glView?.requestRender()
    }

    fun resetBox() {
        glView?.queueEvent { renderer?.resetBoxDimensions() }
        glView?.requestRender()
    }

    fun captureCurrentState(onCaptured: (PointCloudBox) -> Unit) {
        // Center and size are read on the GL thread, with the origin substituted for whichever is
        // null. onCaptured is then posted back through the view, so the caller receives the box on
        // the UI thread.
        glView?.queueEvent {
            val center = renderer?.currentBoxCenter ?: Point3(0f, 0f, 0f)
            val size = renderer?.currentBoxSize ?: Point3(0f, 0f, 0f)
            val box = PointCloudBox(center, size)

            glView?.post {
                onCaptured(box)
            }
        }
    }
}
