package ai.belmelor.core.ui.ply_renderer

import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.metersToInches
import ai.belmelor.core.files.PLYFiles
import ai.belmelor.core.ntep.DisplayMetrics
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudBox
import ai.belmelor.core.shipments.models.Dimensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Draws a point cloud normalized into a unit cube, with an optional wireframe box, resize handles
 * and camera-facing labels. GLSurfaceView calls the overrides on its GL thread, and methods that
 * touch GL must run there too. dimensionLabels are in inches, and userCenter is added to the box
 * center.
 */
class PlyRenderer(
    private val context: Context,
    private val dimensionLabels: Point3? = null,
    private val userCenter: Point3? = null
) : GLSurfaceView.Renderer {

    private val mvpMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val rotationMatrix = FloatArray(16)

    // Rotation and transformation state
    var angleX = 0f
    /**
     * Angles are in degrees, as Matrix.rotateM expects.
     */
    var angleY = 30f  // Start with a nice angle to see dimensions
    var scale = 1f
    var panX = 0f
    var panY = 0f

    private var vertexBuffer: FloatBuffer? = null
    private var colorBuffer: FloatBuffer? = null
    private var vertexCount = 0

    private var program = 0
    private var positionHandle = 0
    private var colorHandle = 0
    private var mvpMatrixHandle = 0
    private var pointSizeHandle = 0

    // Simple vertex shader with varying point size
    private val vertexShaderCode = """
        uniform mat4 uMVPMatrix;
        uniform float uPointSize;
        attribute vec4 vPosition;
        attribute vec4 vColor;
        varying vec4 fragColor;
        void main() {
            gl_Position = uMVPMatrix * vPosition;
            gl_PointSize = uPointSize;
            fragColor = vColor;
        }
    """.trimIndent()

    private val fragmentShaderCode = """
        precision mediump float;
        varying vec4 fragColor;
        void main() {
            gl_FragColor = fragColor;
        }
    """.trimIndent()

    // Text rendering shaders
    private val textVertexShaderCode = """
        uniform mat4 uMVPMatrix;
        attribute vec4 vPosition;
        attribute vec2 vTexCoord;
        varying vec2 fragTexCoord;
        void main() {
            gl_Position = uMVPMatrix * vPosition;
            fragTexCoord = vTexCoord;
        }
    """.trimIndent()

    private val textFragmentShaderCode = """
        precision mediump float;
        uniform sampler2D uTexture;
        varying vec2 fragTexCoord;
        void main() {
            vec4 texColor = texture2D(uTexture, fragTexCoord);
            gl_FragColor = vec4(1.0, 1.0, 1.0, texColor.a);
        }
    """.trimIndent()

    // Wireframe box data
    private var wireframeBoxVertices: FloatArray? = null
    private var wireframeBoxIndices: IntArray? = null
    private var showWireframeBox = true

    // OpenGL objects for line rendering
    private var lineShaderProgram = 0
    private var wireframeVertexBuffer = 0

    // Resize handle data
    private var resizeHandleVertices: FloatArray? = null
    private var handleShaderProgram = 0
    /**
     * Indices follow the face order in generateResizeHandles: 0 right, 1 left, 2 top, 3 bottom, 4
     * back, 5 front.
     */
    var selectedHandleIndex = -1 // -1 = no selection, 0-5 = specific face

    // Track which specific dimension is being adjusted
    var selectedDimension = -1 // 0 = Width, 1 = Height, 2 = Depth
    var isDragging = false

    // Track the original box size and center for resizing
    var originalBoxSize: Point3? = null
    var originalBoxCenter: Point3? = null
    var currentBoxCenter: Point3? = null
    var currentBoxSize: Point3? = null
    private var handleVertexBuffer = 0
    var showResizeHandles = false

    // Control labels visibility
    var showLabels = true

    // Text rendering for labels
    private var textShaderProgram = 0
    private var textTextures = mutableListOf<Int>()
    private var textQuads = mutableListOf<TextQuad>()

    // Normalization parameters for coordinate transformation
    private var normalizationCenter: FloatArray? = null
    private var normalizationMaxSize = 1.0f

    // Text quad data structure
    data class TextQuad(
        val texture: Int,
        val vertices: FloatBuffer,
        val position: FloatArray // 3D position for the label
    ) {
        /**
         * A generated equals would compare arrays by reference, so position uses contentEquals.
         * FloatBuffer.equals compares the remaining elements, so the result also depends on each
         * buffer's position.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as TextQuad

            if (texture != other.texture) return false
            if (vertices != other.vertices) return false
            if (!position.contentEquals(other.position)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = texture
            result = 31 * result + vertices.hashCode()
            result = 31 * result + position.contentHashCode()
            return result
        }
    }

    /**
     * Width and height are bitmap pixels, and textureId 0 marks a failed texture.
     */
    data class TextTexture(val textureId: Int, val width: Int, val height: Int)

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        /**
         * Depth testing lets nearer points hide farther ones, and it also applies to the box,
         * handles and labels drawn after them.
         */
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)

        // Create shader program
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

        program = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, vertexShader)
            GLES20.glAttachShader(it, fragmentShader)
            GLES20.glLinkProgram(it)
        }

        // Get attribute and uniform locations
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition")
        colorHandle = GLES20.glGetAttribLocation(program, "vColor")
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        pointSizeHandle = GLES20.glGetUniformLocation(program, "uPointSize")

        // Initialize text rendering shaders
        initializeTextShaders()

        // Now that everything is initialized, generate the dimension texts
        generateDimensionTexts()
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        vertexBuffer?.let { buffer ->
            if (vertexCount == 0) return

            GLES20.glUseProgram(program)

            // Set up matrices
            Matrix.setIdentityM(rotationMatrix, 0)
            Matrix.translateM(rotationMatrix, 0, panX, panY, 0f)
            Matrix.rotateM(rotationMatrix, 0, angleX, 1f, 0f, 0f)
            Matrix.rotateM(rotationMatrix, 0, angleY, 0f, 1f, 0f)
            Matrix.scaleM(rotationMatrix, 0, scale, scale, scale)
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, rotationMatrix, 0)
            // The final product is projection × view × model.
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0)

            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)
            GLES20.glUniform1f(pointSizeHandle, 3.0f)

            // Enable vertex attributes
            GLES20.glEnableVertexAttribArray(positionHandle)
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, buffer)

            // Without a color buffer, vColor is not enabled and every point takes the attribute's
            // constant value.
            colorBuffer?.let { colors ->
                GLES20.glEnableVertexAttribArray(colorHandle)
                GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, 0, colors)
            }

            // Draw point cloud
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertexCount)

            // Draw wireframe box if available
            if (showWireframeBox) {
                drawWireframeBox(mvpMatrix)
            }

            if (showResizeHandles && resizeHandleVertices != null) {
                drawResizeHandles(mvpMatrix)
            }

            // Draw dimension labels
            if (showLabels && dimensionLabels != null && textShaderProgram != 0) {
                drawDimensionLabels(mvpMatrix)
            }

            // Disable vertex attributes
            GLES20.glDisableVertexAttribArray(positionHandle)
            colorBuffer?.let {
                GLES20.glDisableVertexAttribArray(colorHandle)
            }
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // Stored for detectHandleTouch; the defaults of 1 keep its divisions defined before the
        // first call.
        screenWidth = width
        screenHeight = height

        val ratio = width.toFloat() / height
        // The camera sits at z = 5 with near 3 and far 7, so content within 2 units of the origin
        // along the view axis stays visible. A normalized cloud's half-diagonal is about 0.87, so
        // any orientation fits up to roughly scale 2.3.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1f, 1f, 3f, 7f)
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)
    }

    /**
     * Method to be called to load new PLY data into the renderer.
     * This must be called on the GLSurfaceView's GL thread.
     */
    internal fun loadParsedPLYData(plyData: PLYFiles.PLYData) {
        try {
            Log.d("PlyRenderer", "Loading parsed PLY data on GL thread")

            val numVertices = plyData.vertices.size
            if (numVertices == 0) {
                return
            }

            val vertices = FloatArray(numVertices * 3)
            val colors = FloatArray(numVertices * 4)

            // 1. Find the min/max coordinates to compute the center
            var minX = Float.MAX_VALUE
            // This uses -Float.MAX_VALUE, not Float.MIN_VALUE. Float.MIN_VALUE is the smallest
            // positive float and would break clouds lying entirely below zero.
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            var minZ = Float.MAX_VALUE
            var maxZ = -Float.MAX_VALUE

            plyData.vertices.forEachIndexed { i, vertex ->
                vertices[i * 3] = vertex.x
                vertices[i * 3 + 1] = vertex.y
                vertices[i * 3 + 2] = vertex.z

                if (vertex.x < minX) minX = vertex.x
                if (vertex.x > maxX) maxX = vertex.x
                if (vertex.y < minY) minY = vertex.y
                if (vertex.y > maxY) maxY = vertex.y
                if (vertex.z < minZ) minZ = vertex.z
                if (vertex.z > maxZ) maxZ = vertex.z

                colors[i * 4] = vertex.r
                colors[i * 4 + 1] = vertex.g
                colors[i * 4 + 2] = vertex.b
                // PLY colors carry no alpha, but the shader's vColor takes four components.
                colors[i * 4 + 3] = 1f // alpha
            }

            // 2. Calculate the center and max dimension
            val centerX = (minX + maxX) / 2
            val centerY = (minY + maxY) / 2
            val centerZ = (minZ + maxZ) / 2
            // Every axis is divided by the single largest extent, so the cloud keeps its
            // proportions and fits in [-0.5, 0.5]. Example: x 0..2, y 0..1 and z 0..0.5 give
            // center (1, 0.5, 0.25) and maxDim 2, so the corner (2, 1, 0.5) becomes (0.5, 0.25,
            // 0.125).
            val maxDim = max(maxX - minX, max(maxY - minY, maxZ - minZ))
            normalizationCenter = floatArrayOf(centerX, centerY, centerZ)
            // The wireframe, handles and labels reuse this center and size, so they land in the
            // same space as the points.
            normalizationMaxSize = maxDim

            // 3. Normalize vertices by centering and scaling
            for (i in 0 until numVertices) {
                val x = vertices[i * 3]
                val y = vertices[i * 3 + 1]
                val z = vertices[i * 3 + 2]
                vertices[i * 3] = (x - centerX) / maxDim
                vertices[i * 3 + 1] = (y - centerY) / maxDim
                vertices[i * 3 + 2] = (z - centerZ) / maxDim
            }

            // 4. Create buffers from the normalized data and assign to class properties
            vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4).apply {
                order(ByteOrder.nativeOrder())
            }.asFloatBuffer().apply {
                put(vertices)
                // put advances the position and GL reads from the current position, so the buffer
                // is rewound to 0.
                position(0)
            }

            colorBuffer = ByteBuffer.allocateDirect(colors.size * 4).apply {
                order(ByteOrder.nativeOrder())
            }.asFloatBuffer().apply {
                put(colors)
                position(0)
            }

            vertexCount = numVertices

            // 5. Handle wireframe box using rich dimensions
            val boxToRender: PointCloudBox?

            if (this.dimensionLabels != null) {
                // dimensionLabels are in inches, while box sizes are kept in meters. Only the size
                // comes from the labels; the center still comes from dimensionsBox or the origin.
                val newSizeInMeters = this.dimensionLabels.inchesToMeters()
                val boxCenter = plyData.dimensionsBox?.center ?: Point3(0f, 0f, 0f)
                boxToRender = PointCloudBox(boxCenter, newSizeInMeters)
                Log.d("PlyRenderer", "Using dimensionLabels for box size: $newSizeInMeters")
            } else if (plyData.dimensionsBox != null) {
                Log.w("SimplePLYRenderer", "dimensionLabels are null, falling back to plyData.dimensionsBox. Assuming box size is in INCHES and converting to meters.")

                val originalBox = plyData.dimensionsBox!!
                val newBoxSizeInMeters = originalBox.size.inchesToMeters()
                boxToRender = PointCloudBox(originalBox.center, newBoxSizeInMeters)
            } else {
                boxToRender = null
            }


            if (boxToRender != null) {
                // normalizationCenter was set in step 2, so the !! holds here.
                generateWireframeBox(boxToRender, normalizationCenter!!, normalizationMaxSize)
            } else {
                wireframeBoxVertices = null
                wireframeBoxIndices = null
            }

            // Generate the label texts once the shader is available
            if (dimensionLabels != null && textShaderProgram != 0) {
                generateDimensionTexts()
            }

            Log.d("PlyRenderer", "Loaded $numVertices vertices on GL thread")

        } catch (e: Exception) {
            Log.e("SimplePLYRenderer", "Error loading PLY data on GL thread", e)
            // Rethrown after logging so the caller still sees the failure.
            throw e
        }
    }

    fun setRotation(x: Float, y: Float) {
        angleX = x
        angleY = y
    }

    fun setPan(x: Float, y: Float) {
        panX = x
        panY = y
    }
    private fun generateWireframeBox(box: PointCloudBox, pointsCenter: FloatArray, pointsMaxSize: Float) {
        val boxCenter = box.center
        val boxSize = box.size

        // This is the box's center in the original, un-normalized PLY coordinate space.
        val originalBoxCenter = userCenter?.let {
            Point3(boxCenter.x + it.x, boxCenter.y + it.y, boxCenter.z + it.z)
        } ?: boxCenter

        // Store the current state
        currentBoxCenter = originalBoxCenter
        currentBoxSize = boxSize
        // A separate copy is kept so resetBoxDimensions can restore the starting center after
        // drags change currentBoxCenter.
        this.originalBoxCenter = Point3(originalBoxCenter.x, originalBoxCenter.y, originalBoxCenter.z)

        Log.d("PlyRenderer", "originalBoxCenter $originalBoxCenter")
        Log.d("PlyRenderer", "box $box")
        Log.d("PlyRenderer", "offsetBoxCenter $originalBoxCenter")

        originalBoxSize = Point3(boxSize.x, boxSize.y, boxSize.z)

        // --- Step 1: Calculate the 8 corners of the box relative to its center ---
        val halfX = boxSize.x / 2f
        val halfY = boxSize.y / 2f
        val halfZ = boxSize.z / 2f

        // --- Step 2: Translate corners to their world coordinates ---
        // These are the corners in the same coordinate space as the point cloud vertices.
        val worldVertices = floatArrayOf(
            originalBoxCenter.x - halfX, originalBoxCenter.y - halfY, originalBoxCenter.z - halfZ, // 0: min min min
            originalBoxCenter.x + halfX, originalBoxCenter.y - halfY, originalBoxCenter.z - halfZ, // 1: max min min
            originalBoxCenter.x + halfX, originalBoxCenter.y - halfY, originalBoxCenter.z + halfZ, // 2: max min max
            originalBoxCenter.x - halfX, originalBoxCenter.y - halfY, originalBoxCenter.z + halfZ, // 3: min min max
            originalBoxCenter.x - halfX, originalBoxCenter.y + halfY, originalBoxCenter.z - halfZ, // 4: min max min
            originalBoxCenter.x + halfX, originalBoxCenter.y + halfY, originalBoxCenter.z - halfZ, // 5: max max min
            originalBoxCenter.x + halfX, originalBoxCenter.y + halfY, originalBoxCenter.z + halfZ, // 6: max max max
            originalBoxCenter.x - halfX, originalBoxCenter.y + halfY, originalBoxCenter.z + halfZ  // 7: min max max
        )

        // --- Step 3: Apply the same transformation as the points ---
        // This transforms the world coordinates of the corners to the normalized graphics space.
        wireframeBoxVertices = FloatArray(24)
        for (i in 0 until 8) {
            val x = worldVertices[i * 3]; val y = worldVertices[i * 3 + 1]; val z = worldVertices[i * 3 + 2]
            wireframeBoxVertices!![i * 3] = (x - pointsCenter[0]) / pointsMaxSize
            wireframeBoxVertices!![i * 3 + 1] = (y - pointsCenter[1]) / pointsMaxSize
            wireframeBoxVertices!![i * 3 + 2] = (z - pointsCenter[2]) / pointsMaxSize
        }

        // Indices for drawing lines between corners (12 edges)
        wireframeBoxIndices = intArrayOf(
            0, 1, 1, 2, 2, 3, 3, 0, // Bottom face
            4, 5, 5, 6, 6, 7, 7, 4, // Top face
            0, 4, 1, 5, 2, 6, 3, 7  // Vertical edges
        )
        generateResizeHandles()
    }

    private fun drawWireframeBox(mvpMatrix: FloatArray) {
        val vertices = wireframeBoxVertices ?: return
        val indices = wireframeBoxIndices ?: return

        // Create line shader program if it doesn't exist
        if (lineShaderProgram == 0) {
            createLineShaderProgram()
        }

        // Checked again because creation can fail.
        if (lineShaderProgram == 0) return

        GLES20.glUseProgram(lineShaderProgram)

        // Set up matrices
        val mvpMatrixHandle = GLES20.glGetUniformLocation(lineShaderProgram, "u_MVPMatrix")
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)

        val colorHandle = GLES20.glGetUniformLocation(lineShaderProgram, "u_Color")
        val positionHandle = GLES20.glGetAttribLocation(lineShaderProgram, "a_Position")

        GLES20.glEnableVertexAttribArray(positionHandle)

        // Create vertex buffer if it doesn't exist
        if (wireframeVertexBuffer == 0) {
            val buffers = IntArray(1)
            GLES20.glGenBuffers(1, buffers, 0)
            wireframeVertexBuffer = buffers[0]
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, wireframeVertexBuffer)

        // Uploaded again on every frame, since drags and setters replace wireframeBoxVertices.
        val vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        vertexBuffer.position(0)

        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.size * 4, vertexBuffer, GLES20.GL_STATIC_DRAW)
        // With a buffer bound, the last argument is a byte offset into that buffer, not a client
        // pointer.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, 0)

        // Define which edges to highlight based on selected dimension
        val highlightedEdges = getHighlightedEdgesForDimension(selectedDimension)

        // Draw each line separately to have individual colors
        val indexBuffer = ByteBuffer.allocateDirect(indices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asIntBuffer()
            .put(indices)
        indexBuffer.position(0)

        // Draw each edge with its own color
        for (i in 0 until indices.size / 2) {
            // The position counts ints, so i * 2 selects edge i's pair.
            indexBuffer.position(i * 2)
            val isHighlighted = highlightedEdges.contains(i)

            if (isHighlighted) {
                GLES20.glUniform4f(colorHandle, 0.0f, 1.0f, 1.0f, 1.0f) // Cyan for highlighted
                // Color and line width are GL state, so they are set before each edge rather than
                // once.
                GLES20.glLineWidth(4.0f)
            } else {
                GLES20.glUniform4f(colorHandle, 1.0f, 1.0f, 1.0f, 1.0f) // White for non-highlighted
                GLES20.glLineWidth(2.0f)
            }

            GLES20.glDrawElements(GLES20.GL_LINES, 2, GLES20.GL_UNSIGNED_INT, indexBuffer)
        }

        GLES20.glDisableVertexAttribArray(positionHandle)
        // The points and the labels pass client-side buffers, which GL would otherwise read as
        // offsets into this bound buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /**
     * Returns the indices of edges to highlight based on which dimension is selected
     *
     * Edge indices for a box:
     * 0-3: Bottom face edges (Width × Depth)
     * 4-7: Top face edges
     * 8-11: Vertical edges (Height)
     */
    private fun getHighlightedEdgesForDimension(dimension: Int): Set<Int> {
        // These edge numbers follow the pair order in wireframeBoxIndices.
        return when (dimension) {
            // Width (dimension 0): Highlight the edges along the X axis
            0 -> setOf(0, 2, 4, 6)

            // Height (dimension 1): Highlight all vertical edges
            1 -> setOf(8, 9, 10, 11)

            // Depth (dimension 2): Highlight the edges along the Z axis
            2 -> setOf(1, 3, 5, 7)

            else -> emptySet() // No highlighting for no selection
        }
    }


    private fun createLineShaderProgram() {
        val vertexShaderCode = """
            attribute vec4 a_Position;
            uniform mat4 u_MVPMatrix;

            void main() {
                gl_Position = u_MVPMatrix * a_Position;
            }
        """.trimIndent()

        val fragmentShaderCode = """
            precision mediump float;
            uniform vec4 u_Color;

            void main() {
                gl_FragColor = u_Color;
            }
        """.trimIndent()

        try {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

            lineShaderProgram = GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, vertexShader)
                GLES20.glAttachShader(it, fragmentShader)
                GLES20.glLinkProgram(it)
            }

            // Check for linking errors
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(lineShaderProgram, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                Log.e("SimplePLYRenderer", "Error linking line shader program: ${GLES20.glGetProgramInfoLog(lineShaderProgram)}")
                // Resetting to 0 makes drawWireframeBox try to build the program again on the next
                // frame.
                GLES20.glDeleteProgram(lineShaderProgram)
                lineShaderProgram = 0
            }
        } catch (e: Exception) {
            Log.e("SimplePLYRenderer", "Error creating line shader program", e)
            lineShaderProgram = 0
        }
    }

    private fun initializeTextShaders() {
        // Only create shaders if we have dimension labels to show.
        if (dimensionLabels == null) {
            return
        }

        try {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, textVertexShaderCode)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, textFragmentShaderCode)

            textShaderProgram = GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, vertexShader)
                GLES20.glAttachShader(it, fragmentShader)
                GLES20.glLinkProgram(it)
            }

            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(textShaderProgram, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                Log.e("SimplePLYRenderer", "Error linking text shader program")
                textShaderProgram = 0
            }
        } catch (e: Exception) {
            Log.e("SimplePLYRenderer", "Error creating text shader program", e)
            textShaderProgram = 0
        }
    }

    /**
     * Generates textures and quads for the dimension labels.
     * @param customDimensions Optional custom dimensions to use instead of dimensionLabels
     */
    private fun generateDimensionTexts(customDimensions: Point3? = null) {
        if (textShaderProgram == 0) return
        val dimsToUse = customDimensions ?: dimensionLabels ?: return

        // Use dimensions directly (no conversion needed if they're already in inches)
        val displayDims = dimsToUse

        val dimensions = listOf(displayDims.x, displayDims.y, displayDims.z)
        dimensions.forEachIndexed {index, item ->
            val text = DisplayMetrics.toDimensionFormat(item, 0)
            val textTexture = createTextTexture(text)
            // createTextTexture returns id 0 on failure. That label is skipped, and textTextures
            // and textQuads are only ever appended together.
            if (textTexture.textureId != 0) {
                textTextures.add(textTexture.textureId)
                // Placement needs the size in meters, the same units as normalizationMaxSize; the
                // text itself shows the inch value.
                val quad = createTextQuadAtEdgeCenter(dimsToUse.inchesToMeters(), index, textTexture)
                textQuads.add(quad)
            }
        }
    }

    private fun createTextTexture(text: String): TextTexture {
        try {
            // Create a bitmap for the text
            val paint = Paint().apply {
                color = 0xFFFFFFFF.toInt() // White text
                textSize = 56f // Slightly larger base size for clarity
                isAntiAlias = true
                typeface = Typeface.DEFAULT
            }

            // Calculate text dimensions
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            // The bitmap gets 10 px of padding per side, with the baseline 10 px above the bottom.
            // Example: 100 × 40 px bounds give a 120 × 60 bitmap and a baseline at y = 50.
            val width = bounds.width() + 20 // Add padding
            val height = bounds.height() + 20

            // Create bitmap
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT) // Transparent background

            // Draw text
            canvas.drawText(text, 10f, height - 10f, paint)

            // Create OpenGL texture
            val textureIds = IntArray(1)
            GLES20.glGenTextures(1, textureIds, 0)
            val textureId = textureIds[0]

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            // GL keeps its own copy after texImage2D, so the bitmap can be recycled right away.
            bitmap.recycle()

            return TextTexture(textureId, width, height)
        } catch (e: Exception) {
            Log.e("SimplePLYRenderer", "Error creating text texture", e)
            return TextTexture(0, 0, 0)
        }
    }

    /**
     * Creates a text quad positioned near the center of the corresponding box edge
     */
    private fun createTextQuadAtEdgeCenter(dimensions: Point3, labelIndex: Int, textTexture: TextTexture): TextQuad {
        val center = normalizationCenter ?: FloatArray(3)
        val maxSize = normalizationMaxSize

        // Normalize the dimensions (now in meters)
        val width = dimensions.x / maxSize
        val height = dimensions.y / maxSize
        val depth = dimensions.z / maxSize

        // Offset of the label from its edge (in normalized units)
        val edgeOffset = 0.02f

        // Positions are built around the normalized origin, which is the point-cloud center, not
        // around currentBoxCenter. Index 0 is x, 1 is y and 2 is z, matching the order in
        // generateDimensionTexts.
        val position = when (labelIndex) {
            0 -> {
                // Width label at the center of the bottom front edge, offset upward
                floatArrayOf(0f,-height/2f + edgeOffset, depth / 2f)
            }
            1 -> {
                // Height label at the center of the left front vertical edge, offset to the left
                floatArrayOf(-width / 2f - edgeOffset, 0f, depth / 2f)
            }
            2 -> {
                // Length/Depth label at the center of the bottom left edge, offset upward
                floatArrayOf(-width / 2f, -height / 2f +edgeOffset, 0f)
            }
            else -> floatArrayOf(0f, 0f, 0f)
        }

        // Create a quad that's always perpendicular to viewing direction
        val aspectRatio = textTexture.width.toFloat() / textTexture.height
        val quadHeight = 0.1f // Slightly larger for better visibility
        val quadWidth = quadHeight * aspectRatio

        val halfWidth = quadWidth / 2f
        val halfHeight = quadHeight / 2f

        // Bitmap rows run top to bottom, so v = 1 is the bottom edge. The order bottom-left,
        // bottom-right, top-left, top-right forms two triangles as a strip.
        val vertices = floatArrayOf(
            // Position (x, y, z), Texture coordinates (u, v)
            -halfWidth, -halfHeight, 0f, 0f, 1f,
            halfWidth, -halfHeight, 0f, 1f, 1f,
            -halfWidth, halfHeight, 0f, 0f, 0f,
            halfWidth, halfHeight, 0f, 1f, 0f
        )

        val vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        vertexBuffer.position(0)

        return TextQuad(textTexture.textureId, vertexBuffer, position)
    }

    /**
     * Creates a billboard matrix that makes the quad always face the camera
     */
    private fun createBillboardMatrix(position: FloatArray): FloatArray {
        val billboardMatrix = FloatArray(16)

        // Combine the view matrix with the current model rotation
        val tempViewMatrix = FloatArray(16)
        // The upper 3×3 of view × model holds the camera axes as rows. Copying those rows into the
        // billboard's columns gives their transpose, which cancels the model rotation once the MVP
        // multiplies it. With scale s the product is s × identity, so labels grow with zoom but
        // never turn. Pan only changes the translation column and leaves these rows alone.
        Matrix.multiplyMM(tempViewMatrix, 0, viewMatrix, 0, rotationMatrix, 0)

        // Extract the rotation part of the view matrix to get camera orientation
        val cameraRight = floatArrayOf(tempViewMatrix[0], tempViewMatrix[4], tempViewMatrix[8])
        val cameraUp = floatArrayOf(tempViewMatrix[1], tempViewMatrix[5], tempViewMatrix[9])
        // Negating the forward row only flips the quad's own z axis, which has no visible effect
        // because every quad vertex has z = 0.
        val cameraForward = floatArrayOf(-tempViewMatrix[2], -tempViewMatrix[6], -tempViewMatrix[10])

        // Normalize vectors
        normalize(cameraRight)
        normalize(cameraUp)
        normalize(cameraForward)

        // Create a transformation matrix that makes the quad face the camera
        billboardMatrix[0] = cameraRight[0]; billboardMatrix[1] = cameraRight[1]; billboardMatrix[2] = cameraRight[2]; billboardMatrix[3] = 0f
        billboardMatrix[4] = cameraUp[0]; billboardMatrix[5] = cameraUp[1]; billboardMatrix[6] = cameraUp[2]; billboardMatrix[7] = 0f
        billboardMatrix[8] = cameraForward[0]; billboardMatrix[9] = cameraForward[1]; billboardMatrix[10] = cameraForward[2]; billboardMatrix[11] = 0f
        billboardMatrix[12] = position[0]; billboardMatrix[13] = position[1]; billboardMatrix[14] = position[2]; billboardMatrix[15] = 1f

        return billboardMatrix
    }

    private fun normalize(vector: FloatArray) {
        val length = kotlin.math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2])
        // A zero-length vector is left unchanged to avoid dividing by zero.
        if (length > 0) {
            vector[0] /= length
            vector[1] /= length
            vector[2] /= length
        }
    }

    private fun crossProduct(a: FloatArray, b: FloatArray): FloatArray {
        return floatArrayOf(
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        )
    }

    private fun drawDimensionLabels(mvpMatrix: FloatArray) {
        if (textQuads.isEmpty()) return

        GLES20.glUseProgram(textShaderProgram)
        // Blending is on only for labels. The fragment shader outputs white with the texture's
        // alpha, so the transparent background lets the scene show through. It is turned off again
        // afterwards so points and lines stay opaque.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val mvpHandle = GLES20.glGetUniformLocation(textShaderProgram, "uMVPMatrix")
        val posHandle = GLES20.glGetAttribLocation(textShaderProgram, "vPosition")
        val texHandle = GLES20.glGetAttribLocation(textShaderProgram, "vTexCoord")
        val textureHandle = GLES20.glGetUniformLocation(textShaderProgram, "uTexture")

        for (textQuad in textQuads) {
            // Create billboard matrix that makes the quad always face the camera
            val billboardMatrix = createBillboardMatrix(textQuad.position)

            val finalMatrix = FloatArray(16)
            Matrix.multiplyMM(finalMatrix, 0, mvpMatrix, 0, billboardMatrix, 0)

            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, finalMatrix, 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textQuad.texture)
            GLES20.glUniform1i(textureHandle, 0)

            GLES20.glEnableVertexAttribArray(posHandle)
            GLES20.glEnableVertexAttribArray(texHandle)

            // Stride of 5 floats per vertex (3 for position, 2 for tex coord)
            val stride = 5 * 4

            // glVertexAttribPointer reads from the buffer's current position, so position 0 starts
            // the positions and position 3 starts the texture coordinates. The 20-byte stride
            // steps to the next vertex.
            textQuad.vertices.position(0)
            GLES20.glVertexAttribPointer(posHandle, 3, GLES20.GL_FLOAT, false, stride, textQuad.vertices)

            textQuad.vertices.position(3)
            GLES20.glVertexAttribPointer(texHandle, 2, GLES20.GL_FLOAT, false, stride, textQuad.vertices)

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

            GLES20.glDisableVertexAttribArray(posHandle)
            GLES20.glDisableVertexAttribArray(texHandle)
        }

        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        return GLES20.glCreateShader(type).also { shader ->
            GLES20.glShaderSource(shader, shaderCode)
            GLES20.glCompileShader(shader)

            // Check for compile errors
            val compileStatus = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
            if (compileStatus[0] == 0) {
                Log.e("SimplePLYRenderer", "Error compiling shader: ${GLES20.glGetShaderInfoLog(shader)}")
                GLES20.glDeleteShader(shader)
                // Throws instead of returning 0. The program builders catch it and leave their
                // program at 0, while onSurfaceCreated lets it propagate.
                throw RuntimeException("Failed to compile shader")
            }
        }
    }

    fun clearData() {
        // Clear and release the point buffers
        vertexBuffer?.clear()
        colorBuffer?.clear()
        vertexBuffer = null
        colorBuffer = null
        vertexCount = 0

        // Clear wireframe box data
        wireframeBoxVertices = null
        wireframeBoxIndices = null

        // Clear text resources
        if (textTextures.isNotEmpty()) {
            // Deleting textures needs the GL context, so this must run on the GL thread.
            GLES20.glDeleteTextures(textTextures.size, textTextures.toIntArray(), 0)
            textTextures.clear()
        }
        textQuads.clear()

        // Reset normalization parameters
        normalizationCenter = null
        // Reset to 1 so later divisions by it stay defined before the next load.
        normalizationMaxSize = 1.0f

        Log.d("PlyRenderer", "Cleared previous PLY data")
    }

    /**
     * Releases GL objects, so it must run on the GL thread while the context is still current.
     */
    fun cleanup() {
        // Clean up line shader resources
        if (lineShaderProgram != 0) {
            GLES20.glDeleteProgram(lineShaderProgram)
            lineShaderProgram = 0
        }

        if (wireframeVertexBuffer != 0) {
            val buffers = IntArray(1)
            buffers[0] = wireframeVertexBuffer
            GLES20.glDeleteBuffers(1, buffers, 0)
            wireframeVertexBuffer = 0
        }

        if (handleShaderProgram != 0) {
            GLES20.glDeleteProgram(handleShaderProgram)
            handleShaderProgram = 0
        }

        if (handleVertexBuffer != 0) {
            val buffers = IntArray(1)
            buffers[0] = handleVertexBuffer
            GLES20.glDeleteBuffers(1, buffers, 0)
            handleVertexBuffer = 0
        }

        // Clean up text resources
        if (textShaderProgram != 0) {
            GLES20.glDeleteProgram(textShaderProgram)
            textShaderProgram = 0
        }

        if (textTextures.isNotEmpty()) {
            GLES20.glDeleteTextures(textTextures.size, textTextures.toIntArray(), 0)
            textTextures.clear()
        }
        textQuads.clear()
    }

    private fun generateResizeHandles() {
        val boxCenter = currentBoxCenter ?: return
        val boxSize = currentBoxSize ?: return
        val pointsCenter = normalizationCenter ?: return
        val pointsMaxSize = normalizationMaxSize

        val halfX = boxSize.x / 2f
        val halfY = boxSize.y / 2f
        val halfZ = boxSize.z / 2f

        // --- Step 1: Calculate the 6 face centers in world coordinates ---
        val faceCenters = floatArrayOf(
            boxCenter.x + halfX, boxCenter.y, boxCenter.z,          // 0: Right
            boxCenter.x - halfX, boxCenter.y, boxCenter.z,          // 1: Left
            boxCenter.x, boxCenter.y + halfY, boxCenter.z,          // 2: Top
            boxCenter.x, boxCenter.y - halfY, boxCenter.z,          // 3: Bottom
            boxCenter.x, boxCenter.y, boxCenter.z - halfZ,          // 4: Back
            boxCenter.x, boxCenter.y, boxCenter.z + halfZ           // 5: Front
        )

        // --- Step 2: Apply the same normalization as wireframe vertices ---
        resizeHandleVertices = FloatArray(18)
        for (i in 0 until 6) {
            val x = faceCenters[i * 3]; val y = faceCenters[i * 3 + 1]; val z = faceCenters[i * 3 + 2]
            resizeHandleVertices!![i * 3] = (x - pointsCenter[0]) / pointsMaxSize
            resizeHandleVertices!![i * 3 + 1] = (y - pointsCenter[1]) / pointsMaxSize
            resizeHandleVertices!![i * 3 + 2] = (z - pointsCenter[2]) / pointsMaxSize
        }
    }

    private fun createHandleShaderProgram() {
        val vertexShaderCode = """
        attribute vec4 a_Position;
        uniform mat4 u_MVPMatrix;
        uniform float u_PointSize;

        void main() {
            gl_Position = u_MVPMatrix * a_Position;
            gl_PointSize = u_PointSize;
        }
    """.trimIndent()

        // Points are drawn as squares. The fragment shader discards everything outside radius 0.5
        // of gl_PointCoord to make round handles, and u_IsSelected overrides the color.
        val fragmentShaderCode = """
        precision mediump float;
        uniform vec4 u_Color;
        uniform int u_IsSelected;

        void main() {
            // Make it circular
            vec2 coord = gl_PointCoord - vec2(0.5);
            if(length(coord) > 0.5) {
                discard;
            }
            
            // Use different color for selected handle
            if (u_IsSelected == 1) {
                gl_FragColor = vec4(1.0, 1.0, 0.0, 1.0); // Yellow for selected
            } else {
                gl_FragColor = u_Color;
            }
        }
    """.trimIndent()

        try {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

            handleShaderProgram = GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, vertexShader)
                GLES20.glAttachShader(it, fragmentShader)
                GLES20.glLinkProgram(it)
            }

            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(handleShaderProgram, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                Log.e("SimplePLYRenderer", "Error linking handle shader program: ${GLES20.glGetProgramInfoLog(handleShaderProgram)}")
                GLES20.glDeleteProgram(handleShaderProgram)
                handleShaderProgram = 0
            }
        } catch (e: Exception) {
            Log.e("SimplePLYRenderer", "Error creating handle shader program", e)
            handleShaderProgram = 0
        }
    }
    private fun drawResizeHandles(mvpMatrix: FloatArray) {
        val vertices = resizeHandleVertices ?: return

        if (handleShaderProgram == 0) {
            createHandleShaderProgram()
        }

        if (handleShaderProgram == 0) return

        GLES20.glUseProgram(handleShaderProgram)

        val mvpMatrixHandle = GLES20.glGetUniformLocation(handleShaderProgram, "u_MVPMatrix")
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)

        val colorHandle = GLES20.glGetUniformLocation(handleShaderProgram, "u_Color")
        val pointSizeHandle = GLES20.glGetUniformLocation(handleShaderProgram, "u_PointSize")
        // Size in pixels; the circular cut in the fragment shader turns each point into a 30 px
        // disc.
        GLES20.glUniform1f(pointSizeHandle, 30f) // Larger handles

        val isSelectedHandle = GLES20.glGetUniformLocation(handleShaderProgram, "u_IsSelected")
        val positionHandle = GLES20.glGetAttribLocation(handleShaderProgram, "a_Position")

        GLES20.glEnableVertexAttribArray(positionHandle)

        if (handleVertexBuffer == 0) {
            val buffers = IntArray(1)
            GLES20.glGenBuffers(1, buffers, 0)
            handleVertexBuffer = buffers[0]
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handleVertexBuffer)

        val vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        vertexBuffer.position(0)

        // DYNAMIC_DRAW because handle positions change with every resize.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.size * 4, vertexBuffer, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, 0)

        // Draw each handle with appropriate color
        for (i in 0 until 6) {
            val color = when (i) {
                0, 1 -> floatArrayOf(0.13f, 0.59f, 0.95f, 1.0f) // Blue: Width
                2, 3 -> floatArrayOf(0.30f, 0.69f, 0.31f, 1.0f) // Green: Height
                4, 5 -> floatArrayOf(1.0f, 0.60f, 0.0f, 1.0f)   // Orange: Depth
                else -> floatArrayOf(0.0f, 1.0f, 0.0f, 1.0f)
            }

            GLES20.glUniform4f(colorHandle, color[0], color[1], color[2], color[3])
            GLES20.glUniform1i(isSelectedHandle, if (i == selectedHandleIndex) 1 else 0)

            // Draw just this handle
            GLES20.glDrawArrays(GLES20.GL_POINTS, i, 1)
        }

        GLES20.glDisableVertexAttribArray(positionHandle)
        // Unbound for the same reason as in drawWireframeBox.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    // Screen dimensions used for touch detection
    var screenWidth = 1
    var screenHeight = 1

    /**
     * Detects which handle (if any) is being touched
     * Returns: handle index (0=Right, 1=Left, 2=Top, 3=Bottom, 4=Back, 5=Front) or -1 if no handle touched
     */
    fun detectHandleTouch(screenX: Float, screenY: Float): Int {
        val vertices = resizeHandleVertices ?: return -1

        // Convert screen coordinates to normalized device coordinates (-1 to 1)
        val ndcX = (2.0f * screenX) / screenWidth - 1.0f
        val ndcY = 1.0f - (2.0f * screenY) / screenHeight

        // Holds projection × view × model, rebuilt in the same order as onDrawFrame so hit testing
        // matches the drawn scene.
        val invertedVP = FloatArray(16)

        // Get the current rotation matrix (same as in onDrawFrame)
        val tempRotation = FloatArray(16)
        Matrix.setIdentityM(tempRotation, 0)
        Matrix.translateM(tempRotation, 0, panX, panY, 0f)
        Matrix.rotateM(tempRotation, 0, angleX, 1f, 0f, 0f)
        Matrix.rotateM(tempRotation, 0, angleY, 0f, 1f, 0f)
        Matrix.scaleM(tempRotation, 0, scale, scale, scale)

        // Model-view matrix, as used for rendering
        val tempMVP = FloatArray(16)
        Matrix.multiplyMM(tempMVP, 0, viewMatrix, 0, tempRotation, 0)

        // Apply the projection to get the same MVP matrix used for rendering
        Matrix.multiplyMM(invertedVP, 0, projectionMatrix, 0, tempMVP, 0)

        var closestHandleIndex = -1
        var closestDistance = Float.MAX_VALUE
        // This radius is in NDC units, with one distance used for both axes. On a 1080 × 1920 view
        // it is about 81 px across and 144 px up and down.
        val touchThreshold = 0.15f // Larger threshold for easier touch

        // Check each handle
        for (i in 0 until 6) {
            val handleX = vertices[i * 3]
            val handleY = vertices[i * 3 + 1]
            val handleZ = vertices[i * 3 + 2]

            // Project the 3D handle position to screen coordinates
            val handleWorld = floatArrayOf(handleX, handleY, handleZ, 1f)
            val handleScreen = FloatArray(4)

            // The handle is projected with the drawing matrix, so the comparison happens in
            // normalized device coordinates rather than pixels.
            Matrix.multiplyMV(handleScreen, 0, invertedVP, 0, handleWorld, 0)

            // Convert to NDC
            if (handleScreen[3] != 0f) {
                val handleNDCX = handleScreen[0] / handleScreen[3]
                val handleNDCY = handleScreen[1] / handleScreen[3]

                // Calculate distance from touch point
                val dx = handleNDCX - ndcX
                val dy = handleNDCY - ndcY
                val distance = sqrt((dx * dx + dy * dy).toDouble()).toFloat()

                // When handles overlap on screen, the one nearest the touch wins.
                if (distance < touchThreshold && distance < closestDistance) {
                    closestDistance = distance
                    closestHandleIndex = i
                }
            }
        }

        return closestHandleIndex
    }

    /**
     * Regenerates the wireframe box with new dimensions based on current handle positions
     */
    private fun regenerateBoxWithNewDimensions(boxCenter: Point3, newSize: Point3, pointsCenter: FloatArray, pointsMaxSize: Float) {
        // --- Step 1: Calculate the 8 corners of the box relative to its center ---
        val halfX = newSize.x / 2f
        val halfY = newSize.y / 2f
        val halfZ = newSize.z / 2f

        // --- Step 2: Translate corners to their world coordinates ---
        val worldVertices = floatArrayOf(
            boxCenter.x - halfX, boxCenter.y - halfY, boxCenter.z - halfZ, // 0: min min min
            boxCenter.x + halfX, boxCenter.y - halfY, boxCenter.z - halfZ, // 1: max min min
            boxCenter.x + halfX, boxCenter.y - halfY, boxCenter.z + halfZ, // 2: max min max
            boxCenter.x - halfX, boxCenter.y - halfY, boxCenter.z + halfZ, // 3: min min max
            boxCenter.x - halfX, boxCenter.y + halfY, boxCenter.z - halfZ, // 4: min max min
            boxCenter.x + halfX, boxCenter.y + halfY, boxCenter.z - halfZ, // 5: max max min
            boxCenter.x + halfX, boxCenter.y + halfY, boxCenter.z + halfZ, // 6: max max max
            boxCenter.x - halfX, boxCenter.y + halfY, boxCenter.z + halfZ  // 7: min max max
        )

        // --- Step 3: Apply transformation, consistent with `generateWireframeBox` ---
        wireframeBoxVertices = FloatArray(24)
        for (i in 0 until 8) {
            val x = worldVertices[i * 3]; val y = worldVertices[i * 3 + 1]; val z = worldVertices[i * 3 + 2]
            wireframeBoxVertices!![i * 3] = (x - pointsCenter[0]) / pointsMaxSize
            wireframeBoxVertices!![i * 3 + 1] = (y - pointsCenter[1]) / pointsMaxSize
            wireframeBoxVertices!![i * 3 + 2] = (z - pointsCenter[2]) / pointsMaxSize
        }

        // --- Step 4: Update handle positions and text labels ---
        generateResizeHandles()
        // textShaderProgram is nonzero only when labels exist. Old textures are deleted before new
        // ones are created.
        if (textShaderProgram != 0) {
            if (textTextures.isNotEmpty()) {
                GLES20.glDeleteTextures(textTextures.size, textTextures.toIntArray(), 0)
                textTextures.clear()
            }
            textQuads.clear()

            // Convert new size from meters to inches for display
            val newSizeInInches = Point3(
                x = newSize.x.metersToInches(),
                y = newSize.y.metersToInches(),
                z = newSize.z.metersToInches()
            )

            // Pass the new size (in inches) to update the text labels
            generateDimensionTexts(newSizeInInches)
        }
    }

    /**
     * Size in meters, the unit box sizes use throughout.
     */
    fun getCurrentBoxDimensions(): Point3? = currentBoxSize

    /**
     * Resets the box to its original dimensions
     */
    fun resetBoxDimensions() {
        val originalCenter = originalBoxCenter ?: return
        val originalSize = originalBoxSize ?: return
        val pointsCenter = normalizationCenter ?: return
        val pointsMaxSize = normalizationMaxSize

        currentBoxCenter = Point3(originalCenter.x, originalCenter.y, originalCenter.z)
        val newCurrentBoxSize = Point3(originalSize.x, originalSize.y, originalSize.z)
        currentBoxSize = newCurrentBoxSize

        // Reset selection state
        selectedHandleIndex = -1
        selectedDimension = -1
        isDragging = false

        Log.d("SimplePLYViewer", "currentBoxSize ${currentBoxSize}")

        regenerateBoxWithNewDimensions(originalCenter, Point3(newCurrentBoxSize.x, newCurrentBoxSize.y, newCurrentBoxSize.z), pointsCenter, pointsMaxSize)
    }

    /**
     * Maps handle index to dimension type for textual feedback
     */
    private fun getDimensionFromHandleIndex(handleIndex: Int): Int {
        return when (handleIndex) {
            0, 1 -> 0 // Width (Left/Right faces)
            2, 3 -> 1 // Height (Top/Bottom faces)
            4, 5 -> 2 // Depth (Front/Back faces)
            else -> -1
        }
    }

    /**
     * Call this when a handle is first touched
     */
    fun selectHandle(index: Int) {
        selectedHandleIndex = index
        selectedDimension = getDimensionFromHandleIndex(index)
        Log.d("PlyRenderer", "Selected handle $index -> dimension $selectedDimension (0=Width, 1=Height, 2=Depth)")
    }

    /**
     * Call this to deselect
     */
    fun deselectHandle() {
        // The edge highlight follows selectedDimension, so it stays on after this call;
        // cancelHandleSelection clears both.
        selectedHandleIndex = -1
        // selectedDimension is intentionally kept here
    }

    /**
     * Call this to set the active dimension regardless of handle
     */
    fun setSelectedDimensionForAdjustment(dimension: Int) {
        selectedDimension = dimension
        Log.d("PlyRenderer", "Selected dimension for adjustment: $dimension (0=Width, 1=Height, 2=Depth)")
    }

    /**
     * Clear the selected dimension (deselect highlighting)
     */
    fun clearSelectedDimension() {
        selectedDimension = -1
    }

    /**
     * Call this to cancel the current selection
     */
    fun cancelHandleSelection() {
        selectedHandleIndex = -1
        selectedDimension = -1
    }

    /**
     * Converts screen-space movement to local-space movement based on current rotation
     * This ensures dimension adjustments feel intuitive regardless of viewing angle
     */
    private fun calculateEffectiveDelta(handleIndex: Int, screenDeltaX: Float, screenDeltaY: Float): Float {
        val dimension = getDimensionFromHandleIndex(handleIndex)

        // Normalize angleY to 0-360 range
        val normalizedAngleY = ((angleY % 360) + 360) % 360

        // Pick the screen axis and sign that match the face's direction at the current angle
        return when (dimension) {
            0 -> { // Width
                when {
                    normalizedAngleY < 45f || normalizedAngleY >= 315f -> {
                        if (handleIndex == 0) screenDeltaX else -screenDeltaX
                    }
                    normalizedAngleY >= 45f && normalizedAngleY < 135f -> {
                        if (handleIndex == 0) -screenDeltaY else screenDeltaY
                    }
                    normalizedAngleY >= 135f && normalizedAngleY < 225f -> {
                        if (handleIndex == 0) -screenDeltaX else screenDeltaX
                    }
                    else -> {
                        if (handleIndex == 0) screenDeltaY else -screenDeltaY
                    }
                }
            }
            1 -> { // Height
                // Screen y grows downward, so on the top handle (2) an upward drag gives a
                // positive delta.
                if (handleIndex == 2) -screenDeltaY else screenDeltaY
            }
            2 -> { // Depth
                when {
                    normalizedAngleY < 45f || normalizedAngleY >= 315f -> {
                        if (handleIndex == 4) screenDeltaY else -screenDeltaY
                    }
                    normalizedAngleY >= 45f && normalizedAngleY < 135f -> {
                        if (handleIndex == 4) screenDeltaX else -screenDeltaX
                    }
                    normalizedAngleY >= 135f && normalizedAngleY < 225f -> {
                        if (handleIndex == 4) -screenDeltaY else screenDeltaY
                    }
                    else -> {
                        if (handleIndex == 4) -screenDeltaX else screenDeltaX
                    }
                }
            }
            else -> -screenDeltaY
        }
    }

    /**
     * Resizes the box along the selected handle's dimension from a drag gesture
     * @param screenDeltaX Horizontal movement in screen pixels
     * @param screenDeltaY Vertical movement in screen pixels
     */
    fun updateSingleDimensionFromDrag(screenDeltaX: Float, screenDeltaY: Float) {
        val boxCenter = currentBoxCenter ?: return
        val boxSize = currentBoxSize ?: return
        val pointsCenter = normalizationCenter ?: return
        val pointsMaxSize = normalizationMaxSize
        val activeHandle = selectedHandleIndex

        // Drags with no handle selected are ignored.
        if (activeHandle < 0) return

        // Apply sensitivity and scale compensation
        val sensitivity = 0.005f
        val scaleCompensation = 1f / scale

        // Convert screen-space delta to local-space delta
        val effectiveScreenDelta = calculateEffectiveDelta(activeHandle, screenDeltaX, screenDeltaY)
        val worldDelta = effectiveScreenDelta * sensitivity * scaleCompensation

        val newSize: Point3
        val newCenter: Point3

        when (activeHandle) {
            0 -> { // +X (Right): Width grows with positive effective delta
                // Only the dragged face moves: the opposite bound is kept and the center is
                // recomputed. Example: center x 0, width 1 and delta 0.2 give bounds -0.5 and 0.7,
                // width 1.2 and center 0.1.
                val leftBound = boxCenter.x - boxSize.x / 2
                val rightBound = boxCenter.x + boxSize.x / 2 + worldDelta
                // Width never drops below 0.1 m. The same floor applies to height and depth in the
                // branches below.
                val newWidth = max(0.1f, rightBound - leftBound)
                newSize = Point3(newWidth, boxSize.y, boxSize.z)
                newCenter = Point3(leftBound + newWidth / 2, boxCenter.y, boxCenter.z)
            }
            1 -> { // -X (Left): Width grows with positive effective delta
                val rightBound = boxCenter.x + boxSize.x / 2
                val leftBound = boxCenter.x - boxSize.x / 2 - worldDelta
                val newWidth = max(0.1f, rightBound - leftBound)
                newSize = Point3(newWidth, boxSize.y, boxSize.z)
                newCenter = Point3(rightBound - newWidth / 2, boxCenter.y, boxCenter.z)
            }
            2 -> { // +Y: Height grows with positive effective delta
                val bottomBound = boxCenter.y - boxSize.y / 2
                val topBound = boxCenter.y + boxSize.y / 2 + worldDelta
                val newHeight = max(0.1f, topBound - bottomBound)
                newSize = Point3(boxSize.x, newHeight, boxSize.z)
                newCenter = Point3(boxCenter.x, bottomBound + newHeight / 2, boxCenter.z)
            }
            3 -> { // -Y: Height grows with positive effective delta
                val topBound = boxCenter.y + boxSize.y / 2
                val bottomBound = boxCenter.y - boxSize.y / 2 - worldDelta
                val newHeight = max(0.1f, topBound - bottomBound)
                newSize = Point3(boxSize.x, newHeight, boxSize.z)
                newCenter = Point3(boxCenter.x, topBound - newHeight / 2, boxCenter.z)
            }
            // On the back face a positive delta moves the face toward +Z, so depth shrinks.
            4 -> { // Depth (-Z): Depth grows with negative effective delta
                val frontBound = boxCenter.z + boxSize.z / 2
                val backBound = boxCenter.z - boxSize.z / 2 + worldDelta
                val newDepth = max(0.1f, frontBound - backBound)
                newSize = Point3(boxSize.x, boxSize.y, newDepth)
                newCenter = Point3(boxCenter.x, boxCenter.y, frontBound - newDepth / 2)
            }
            // On the front face a positive delta pulls the face toward -Z, so depth shrinks here
            // as well.
            5 -> { // Depth (+Z): Depth grows with negative effective delta
                val backBound = boxCenter.z - boxSize.z / 2
                val frontBound = boxCenter.z + boxSize.z / 2 - worldDelta
                val newDepth = max(0.1f, frontBound - backBound)
                newSize = Point3(boxSize.x, boxSize.y, newDepth)
                newCenter = Point3(boxCenter.x, boxCenter.y, backBound + newDepth / 2)
            }
            else -> return
        }

        currentBoxSize = newSize
        currentBoxCenter = newCenter

        // Update the visuals (wireframe and handles)
        regenerateBoxWithNewDimensions(newCenter, newSize, pointsCenter, pointsMaxSize)
    }

    /**
     * Updates the box dimensions based on new dimension labels
     */
    fun updateBoxDimensionsFromLabels(newLabels: Point3?) {
        if (newLabels == null) return

        // The box is resized around originalBoxCenter, and currentBoxCenter is left as it was.
        val boxCenter = originalBoxCenter ?: return
        val pointsCenter = normalizationCenter ?: return
        val pointsMaxSize = normalizationMaxSize

        // Convert labels from inches to meters for box size
        val newSizeInMeters = newLabels.inchesToMeters()

        val currentSize = currentBoxSize
        if (currentSize != null) {
            // A 1 mm tolerance in meters: matching sizes skip the rebuild and its texture
            // re-creation.
            val epsilon = 0.001f
            if (abs(currentSize.x - newSizeInMeters.x) < epsilon &&
                abs(currentSize.y - newSizeInMeters.y) < epsilon &&
                abs(currentSize.z - newSizeInMeters.z) < epsilon) {
                return
            }
        }

        Log.d("PlyRenderer", "Updating box dimensions from labels: ${newLabels.x} × ${newLabels.y} × ${newLabels.z} inches")

        // Update current box size
        currentBoxSize = newSizeInMeters

        // Regenerate the box with new dimensions
        regenerateBoxWithNewDimensions(boxCenter, newSizeInMeters, pointsCenter, pointsMaxSize)
    }

    /**
     * Updates the box dimensions and center from a generic PointCloudBox object.
     */
    fun updateBoxFromState(boxState: PointCloudBox) {
        // Does nothing until a cloud has been loaded and normalizationCenter is set.
        val pointsCenter = normalizationCenter ?: return
        val pointsMaxSize = normalizationMaxSize

        // Update the renderer's internal state from the box object
        val newSizeInMeters = boxState.size
        val newCenter = boxState.center

        Log.d("PlyRenderer", "Updating box from state: center=${newCenter}, size=${boxState.size} (meters)")

        currentBoxSize = newSizeInMeters
        currentBoxCenter = newCenter

        // Regenerate the visuals with the new size and position
        regenerateBoxWithNewDimensions(newCenter, newSizeInMeters, pointsCenter, pointsMaxSize)
    }

    /**
     * Sets the center of the box and regenerates the wireframe
     */
    fun setBoxCenter(center: Point3) {
        val pointsCenter = normalizationCenter ?: return
        val pointsMaxSize = normalizationMaxSize
        val currentSize = currentBoxSize ?: return

        Log.d("PlyRenderer", "Setting box center: $center")

        currentBoxCenter = center
        regenerateBoxWithNewDimensions(center, currentSize, pointsCenter, pointsMaxSize)
    }

    /**
     * Sets the dimensions of the box and regenerates the wireframe
     * @param size Dimensions in meters (x, y, z)
     */
    fun setBoxDimensions(size: Dimensions) {
        val pointsCenter = normalizationCenter ?: return
        val pointsMaxSize = normalizationMaxSize
        val currentCenter = currentBoxCenter ?: return

        Log.d("PlyRenderer", "Setting box dimensions: $size (meters)")

        currentBoxSize = Point3(size)
        regenerateBoxWithNewDimensions(currentCenter, Point3(size), pointsCenter, pointsMaxSize)
    }

    companion object {
        const val TAG = "PlyRenderer"
    }

}
