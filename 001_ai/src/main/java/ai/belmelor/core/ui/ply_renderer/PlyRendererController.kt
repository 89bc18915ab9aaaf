/*
 * Forwards UI requests to a PlyRenderer on the GL thread of a TouchableGLSurfaceView. bind must be
 * called first: until then glView and renderer are null and every method does nothing. Each method
 * queues its renderer change with queueEvent, so all renderer state is touched on the GL thread.
 * Results go back through onDimensionsChanged after a handle drag, and through the callback passed
 * to captureCurrentState.
 */
package ai.belmelor.core.ui.ply_renderer

import ai.belmelor.core.common.Log
import ai.belmelor.core.files.PLYFiles
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudBox
import ai.belmelor.core.shipments.models.Dimensions

class PlyRendererController {
    private var glView: TouchableGLSurfaceView? = null
    private var renderer: PlyRenderer? = null

    var onDimensionsChanged: ((PointCloudBox) -> Unit)? = null

    fun bind(view: TouchableGLSurfaceView, renderer: PlyRenderer) {
        this.glView = view
        this.renderer = renderer
        // The center comes from the renderer and the size from the drag; if no center is set, the
        // origin is used.
        view.onHandleDragComplete = { newSize ->
            val center = renderer.currentBoxCenter ?: Point3(0f,0f,0f)
            onDimensionsChanged?.invoke(
                PointCloudBox(center, newSize)
            )
        }
    }

    fun loadData(bytes: ByteArray) {
        // The PLY bytes are parsed on the calling thread, and only the clear and load steps run on
        // the GL thread.
        val plyData = PLYFiles.read(bytes)
        Log.d("PlyRendererController", "PLY point size: ${plyData.vertices.size}")
        glView?.queueEvent {
            // Clearing first means a second load replaces the old points instead of adding to
            // them.
            renderer?.clearData()
            renderer?.loadParsedPLYData(plyData)
        }
    }

    fun setEditingMode(enabled: Boolean) {
        glView?.queueEvent {
            renderer?.showResizeHandles = enabled
        }
    }

    fun setBoxCenter(center: Point3) {
        glView?.queueEvent {
            renderer?.setBoxCenter(center)
        }
    }

    fun setBoxDimensions(size: Dimensions) {
        glView?.queueEvent {
            renderer?.setBoxDimensions(size)
        }
    }

    fun resetCamera() {
        glView?.queueEvent {
            // Sets rotation and pan to zero and scale to one.
            renderer?.setRotation(0f, 0f)
            renderer?.setPan(0f, 0f)
            renderer?.setScale(1f)
        }
    }

    fun resetBox() {
        glView?.queueEvent {
            renderer?.resetBoxDimensions()
        }
    }

    fun captureCurrentState(onCaptured: (PointCloudBox) -> Unit) {
        glView?.queueEvent {
            // Reads the box on the GL thread, falling back to zero vectors if the renderer is null
            // or has no box.
            val center = renderer?.currentBoxCenter ?: Point3(0f,0f,0f)
            val size = renderer?.currentBoxSize ?: Point3(0f,0f,0f)
            val box = PointCloudBox(center, size)
            // Deliver the result on the UI thread
            glView?.post {
                onCaptured(box)
            }
        }
    }
}
