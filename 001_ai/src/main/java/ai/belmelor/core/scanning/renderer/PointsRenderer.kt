/*
 * Keeps a rolling set of colored point clouds in GPU buffers and draws each one with its own model
 * matrix. Producer threads queue GeometryFrameData through update and request a reset through
 * clearFrames; both only touch a list and a flag guarded by the pendingFrames lock. On the GL
 * thread, draw first applies any pending reset, then moves queued frames into vertex buffers,
 * trims the oldest ones, and renders the rest as points. createOnGlThread must run on the GL
 * thread before the first draw, since draw relies on the program and the locations it looks up.
 */
package ai.belmelor.core.scanning.renderer

import android.content.Context
import android.opengl.GLES20
import android.opengl.Matrix
import java.io.IOException

class PointsRenderer {

    /**
     * One uploaded frame: a position buffer and a color buffer, the point count passed to the draw
     * call, and a private copy of that frame's model matrix.
     */
    private class GpuFrame(
        val posVbo: Int,
        val colVbo: Int,
        val numPoints: Int,
        val modelMatrix: FloatArray
    )

    /**
     * Written from any thread and read on the GL thread; every access, and every access to
     * shouldClearGpuFrames, happens under this list's lock.
     */
    private val pendingFrames = ArrayList<GeometryFrameData>()
    /**
     * Touched only from draw's call chain, so it needs no lock; the oldest frame is always at
     * index 0.
     */
    private val gpuFrames = ArrayList<GpuFrame>()
    private val modelMatrix = FloatArray(16)
    /**
     * Scratch matrices reused for each frame in draw, so drawing allocates no matrices.
     */
    private val modelView = FloatArray(16)
    private val modelViewProjection = FloatArray(16)
    private var positionAttribute = 0
    private var colorAttribute = 0
    private var programName = 0
    private var modelViewProjectionUniform = 0
    private var pointSizeUniform = 0
    private var confidenceThresholdUniform = 0
    private var confidenceThreshold: Float
    var textureId = -1
        private set
    val maxFramesStored: Int
    /**
     * Set by clearFrames and consumed once by processPendingFrames, which resets it under the same
     * lock.
     */
    private var shouldClearGpuFrames: Boolean

    init {
        this.confidenceThreshold = 0.2f;
        this.maxFramesStored = 50
        this.shouldClearGpuFrames = false
    }

    /**
     * Builds the texture, shader program and attribute and uniform locations; a texture id of 0
     * means generation failed, so that case throws.
     */
    @Throws(IOException::class)
    fun createOnGlThread(context: Context) {
        ShaderUtil.checkGLError(TAG, "Bind")

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        ShaderUtil.checkGLError(TAG, "glGenTextures")
        textureId = textures[0]
        if (textureId == 0) {
            throw RuntimeException("Failed to generate camera texture")
        }

        val textureTarget = 36197
        GLES20.glBindTexture(textureTarget, textureId)
        GLES20.glTexParameteri(textureTarget, 10241, 9729)
        GLES20.glTexParameteri(textureTarget, 10240, 9729)
        GLES20.glTexParameteri(textureTarget, 10242, 33071)
        GLES20.glTexParameteri(textureTarget, 10243, 33071)
        ShaderUtil.checkGLError(TAG, "Camera texture setup")
        val vertexShader = ShaderUtil.loadGLShader(
            TAG,
            context,
            35633,
            "shaders/depth_point_cloud.vert"
        )
        val fragmentShader = ShaderUtil.loadGLShader(
            TAG,
            context,
            35632,
            "shaders/depth_point_cloud.frag"
        )
        this.programName = GLES20.glCreateProgram()
        GLES20.glAttachShader(this.programName, vertexShader)
        GLES20.glAttachShader(this.programName, fragmentShader)
        GLES20.glLinkProgram(this.programName)
        this.positionAttribute = GLES20.glGetAttribLocation(this.programName, "a_Position")
        this.colorAttribute = GLES20.glGetAttribLocation(this.programName, "a_Color")
        this.modelViewProjectionUniform = GLES20.glGetUniformLocation(
            this.programName,
            "u_ModelViewProjection"
        )
        this.pointSizeUniform = GLES20.glGetUniformLocation(this.programName, "u_PointSize")
        this.confidenceThresholdUniform = GLES20.glGetUniformLocation(
            this.programName,
            "u_ConfidenceThreshold"
        )
        ShaderUtil.checkGLError(TAG, "Init complete")
    }

    /**
     * Only queues the frame; GPU upload waits for the next draw on the GL thread.
     */
    fun update(depth: GeometryFrameData) {
        synchronized(this.pendingFrames) { this.pendingFrames.add(depth) }
    }

    /**
     * Buffers can't be deleted off the GL thread, so this only drops queued frames and flags the
     * GPU frames for freeing in the next draw.
     */
    fun clearFrames() {
        synchronized(this.pendingFrames) {
            this.pendingFrames.clear()
            this.shouldClearGpuFrames = true
        }
    }

    /**
     * Deletes both buffers of a frame; callers remove it from gpuFrames themselves.
     */
    private fun freeGpuFrame(frame: GpuFrame) {
        val vbos = intArrayOf(frame.posVbo, frame.colVbo)
        GLES20.glDeleteBuffers(2, vbos, 0)
    }

    private fun processPendingFrames() {
        // Reads and resets the flag in one locked step, so one clear request frees the GPU frames
        // once.
        val clearNow = synchronized(this.pendingFrames) {
            val requested = this.shouldClearGpuFrames
            this.shouldClearGpuFrames = false
            requested
        }
        if (clearNow) {
            val frameIterator = this.gpuFrames.iterator()

            while (frameIterator.hasNext()) {
                val f = frameIterator.next()
                freeGpuFrame(f)
            }

            this.gpuFrames.clear()
        }

        // Copying and emptying the queue under the lock keeps the slow uploads outside it, so
        // update is not blocked while buffers are filled.
        val toUpload = synchronized(this.pendingFrames) {
            if (this.pendingFrames.isEmpty()) {
                // synchronized is inline, so this returns from processPendingFrames itself and
                // skips the trimming below, which is harmless because nothing was added.
                return
            } else {
                val copy = ArrayList(this.pendingFrames)
                this.pendingFrames.clear()
                copy
            }
        }

        val uploadIterator = toUpload.iterator()

        while (uploadIterator.hasNext()) {
            val depthFrame = uploadIterator.next()
            depthFrame.points.rewind()
            depthFrame.colors.rewind()
            // Counts points as groups of four position values; for example, 400 remaining values
            // give 100 points, 1600 position bytes and 1200 color bytes.
            val nPts = depthFrame.points.remaining() / 4
            if (nPts > 0) {
                val posBytes = nPts * POSITION_BYTES_PER_POINT
                val colBytes = nPts * COLOR_BYTES_PER_POINT
                // Counting each remaining element as one float, a frame is uploaded only if both
                // buffers hold enough data; in the example above the colors need at least 300
                // values, otherwise the frame is silently dropped.
                if (depthFrame.points.remaining() * BYTES_PER_FLOAT >= posBytes && depthFrame.colors.remaining() * BYTES_PER_FLOAT >= colBytes) {
                    val gpu = IntArray(2)
                    GLES20.glGenBuffers(2, gpu, 0)
                    GLES20.glBindBuffer(34962, gpu[0])
                    GLES20.glBufferData(34962, posBytes, depthFrame.points, 35044)
                    GLES20.glBindBuffer(34962, gpu[1])
                    GLES20.glBufferData(34962, colBytes, depthFrame.colors, 35044)
                    GLES20.glBindBuffer(34962, 0)
                    // A new array per frame, so later frames don't overwrite the matrix of this
                    // one.
                    val frameModelMatrix = FloatArray(16)
                    depthFrame.getModelMatrix(frameModelMatrix)
                    this.gpuFrames.add(
                        GpuFrame(
                            gpu[0],
                            gpu[1],
                            nPts,
                            frameModelMatrix
                        )
                    )
                }
            }
        }

        // Drop the oldest frames once the limit is exceeded.
        while (this.gpuFrames.size > this.maxFramesStored) {
            // With a limit of 50, uploading three frames onto 49 stored ones removes the two
            // oldest.
            val f = this.gpuFrames.removeAt(0)
            freeGpuFrame(f)
        }
    }

    /**
     * Must run on the GL thread, because it uploads and frees buffers before drawing.
     */
    fun draw(viewMatrix: FloatArray, projectionMatrix: FloatArray) {
        processPendingFrames()
        // If nothing is stored, no program or attribute state is changed.
        if (this.gpuFrames.isNotEmpty()) {
            GLES20.glUseProgram(this.programName)
            GLES20.glUniform1f(this.pointSizeUniform, 4.0f)
            GLES20.glUniform1f(this.confidenceThresholdUniform, this.confidenceThreshold)
            GLES20.glEnableVertexAttribArray(this.positionAttribute)
            GLES20.glEnableVertexAttribArray(this.colorAttribute)

            for (i in 0 until this.gpuFrames.size) {
                val f = this.gpuFrames[i]
                // The model-view matrix is view times model, and the final matrix is projection
                // times that, so each frame is placed by its own pose.
                Matrix.multiplyMM(this.modelView, 0, viewMatrix, 0, f.modelMatrix, 0)
                Matrix.multiplyMM(
                    this.modelViewProjection,
                    0,
                    projectionMatrix,
                    0,
                    this.modelView,
                    0
                )
                GLES20.glUniformMatrix4fv(
                    this.modelViewProjectionUniform,
                    1,
                    false,
                    this.modelViewProjection,
                    0
                )
                GLES20.glBindBuffer(34962, f.posVbo)
                // Positions are four floats per point with a 16-byte stride; colors below use
                // three floats with a 12-byte stride, matching the sizes used during upload.
                GLES20.glVertexAttribPointer(
                    this.positionAttribute,
                    4,
                    5126,
                    false,
                    POSITION_BYTES_PER_POINT,
                    0
                )
                GLES20.glBindBuffer(34962, f.colVbo)
                GLES20.glVertexAttribPointer(
                    this.colorAttribute,
                    3,
                    5126,
                    false,
                    COLOR_BYTES_PER_POINT,
                    0
                )
                GLES20.glDrawArrays(0, 0, f.numPoints)
            }

            GLES20.glDisableVertexAttribArray(this.positionAttribute)
            GLES20.glDisableVertexAttribArray(this.colorAttribute)
            GLES20.glBindBuffer(34962, 0)
        }
    }

    companion object {
        private val TAG: String = PointsRenderer::class.java.simpleName
        const val POINT_SIZE /*in pixels*/: Float = 4.0f
        const val POSITION_FLOATS_PER_POINT: Int = 4 // X,Y,Z, confidence.
        const val COLOR_FLOATS_PER_POINT: Int = 3 // R,G,B.
        /**
         * Evaluates to 4, since a float has 32 bits and a byte 8.
         */
        val BYTES_PER_FLOAT: Int = java.lang.Float.SIZE / java.lang.Byte.SIZE
        private val POSITION_BYTES_PER_POINT = BYTES_PER_FLOAT * POSITION_FLOATS_PER_POINT
        private val COLOR_BYTES_PER_POINT = BYTES_PER_FLOAT * COLOR_FLOATS_PER_POINT
        private const val VERTEX_SHADER_NAME = "shaders/depth_point_cloud.vert"
        private const val FRAGMENT_SHADER_NAME = "shaders/depth_point_cloud.frag"
    }
}
