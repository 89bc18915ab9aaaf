package ai.belmelor.core.scanning.renderer

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Renders the camera texture as a background.
 *
 * Renders the AR camera feed.
 */
class CameraRenderer {
  /**
   * Stays -1 until createOnGlThread generates a texture name; getTextureId returns -1 before then.
   */
  private var textureId = -1
  private var quadProgram = 0
  private var quadPositionParam = 0
  private var quadTexCoordParam = 0
  private lateinit var quadCoordsBuffer: FloatBuffer
  private lateinit var quadTexCoordsBuffer: FloatBuffer

  // Viewport dimensions for aspect ratio calculation
  private var viewportWidth = 0
  private var viewportHeight = 0

  // Last known texture dimensions for recalculating UVs
  private var lastTextureWidth = 0
  private var lastTextureHeight = 0

  fun getTextureId(): Int = textureId

  /**
   * Initializes the renderer and allocates GPU resources.
   * This must be called on the GL thread.
   *
   * @throws RuntimeException if shader compilation or texture creation fails
   */
  fun createOnGlThread() {
    // Clear any existing GL errors before we start
    while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
    }

    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    checkGLError("glGenTextures")

    textureId = textures[0]
    // 0 is never a valid generated texture name.
    if (textureId == 0) throw RuntimeException("Failed to generate texture")

    // The fragment shader samples through samplerExternalOES, so the texture must be bound to the
    // external target rather than GL_TEXTURE_2D.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    checkGLError("glBindTexture")

    // External textures have no mipmaps, so the minification filter must be a non-mipmap one such
    // as linear.
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GLES20.GL_TEXTURE_MIN_FILTER,
        GLES20.GL_LINEAR,
    )
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GLES20.GL_TEXTURE_MAG_FILTER,
        GLES20.GL_LINEAR,
    )
    // External textures accept only CLAMP_TO_EDGE wrapping.
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GLES20.GL_TEXTURE_WRAP_S,
        GLES20.GL_CLAMP_TO_EDGE,
    )
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GLES20.GL_TEXTURE_WRAP_T,
        GLES20.GL_CLAMP_TO_EDGE,
    )
    checkGLError("glTexParameteri")

    // Vertex coordinates (full screen quad in NDC)
    quadCoordsBuffer =
        ByteBuffer
            .allocateDirect(QUAD_COORDS.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(QUAD_COORDS)
            .also { it.position(0) }

    // Texture coordinates will be calculated dynamically to maintain CENTER_CROP behavior
    // Initialize with default values (will be updated in draw() when dimensions are known)
    quadTexCoordsBuffer =
        ByteBuffer
            .allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    // Calculate initial texture coordinates (assume 16:9 for now, will update when we know actual dimensions)
    updateTexCoordsForCenterCrop(16, 9)

    // Positions pass through unchanged as normalized device coordinates, so the quad always fills
    // the viewport.
    val vertexShader =
        """
        attribute vec4 a_Position;
        attribute vec2 a_TexCoord;
        varying vec2 v_TexCoord;
        void main() {
            gl_Position = a_Position;
            v_TexCoord = a_TexCoord;
        }
        """.trimIndent()

    // Camera feed is drawn at half brightness
    val fragmentShader =
        """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 v_TexCoord;
        uniform samplerExternalOES sTexture;
        void main() {
            vec4 cameraColor = texture2D(sTexture, v_TexCoord);
            gl_FragColor = vec4(cameraColor.rgb * 0.5, cameraColor.a);
        }
        """.trimIndent()

    val vertShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
    val fragShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)

    quadProgram = GLES20.glCreateProgram()
    checkGLError("glCreateProgram")
    if (quadProgram == 0) throw RuntimeException("Failed to create shader program")

    GLES20.glAttachShader(quadProgram, vertShader)
    GLES20.glAttachShader(quadProgram, fragShader)
    GLES20.glLinkProgram(quadProgram)
    checkGLError("glLinkProgram")

    val linkStatus = IntArray(1)
    GLES20.glGetProgramiv(quadProgram, GLES20.GL_LINK_STATUS, linkStatus, 0)
    if (linkStatus[0] != GLES20.GL_TRUE) {
      val info = GLES20.glGetProgramInfoLog(quadProgram)
      GLES20.glDeleteProgram(quadProgram)
      throw RuntimeException("Could not link program: $info")
    }

    quadPositionParam = GLES20.glGetAttribLocation(quadProgram, "a_Position")
    quadTexCoordParam = GLES20.glGetAttribLocation(quadProgram, "a_TexCoord")

    // -1 means the attribute is not active in the linked program.
    if (quadPositionParam == -1 || quadTexCoordParam == -1) {
      throw RuntimeException("Could not get attrib locations")
    }

    // Shaders are now linked into the program, so we can delete the individual shader objects
    // They're no longer needed since they've been compiled and linked
    GLES20.glDeleteShader(vertShader)
    GLES20.glDeleteShader(fragShader)
  }

  private fun loadShader(
      type: Int,
      code: String,
  ): Int {
    val shader = GLES20.glCreateShader(type)
    checkGLError("glCreateShader")
    if (shader == 0) throw RuntimeException("Failed to create shader of type $type")

    GLES20.glShaderSource(shader, code)
    GLES20.glCompileShader(shader)
    checkGLError("glCompileShader")

    val compileStatus = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
    if (compileStatus[0] != GLES20.GL_TRUE) {
      val info = GLES20.glGetShaderInfoLog(shader)
      GLES20.glDeleteShader(shader)
      throw RuntimeException("Could not compile shader of type $type: $info")
    }

    return shader
  }

  private fun checkGLError(operation: String) {
    val error = GLES20.glGetError()
    if (error != GLES20.GL_NO_ERROR) throw RuntimeException("OpenGL error after $operation: 0x${error.toString(16)}")
  }

  /**
   * Updates the viewport dimensions for aspect ratio calculation.
   * Should be called whenever the surface size changes.
   */
  fun updateViewport(
      width: Int,
      height: Int,
  ) {
    // Coordinates are recomputed here only once draw has recorded a texture size; before that, the
    // next draw with a valid size does it.
    if (width != viewportWidth || height != viewportHeight) {
      viewportWidth = width
      viewportHeight = height
      // Recalculate texture coordinates for new viewport aspect ratio
      if (lastTextureWidth > 0 && lastTextureHeight > 0) {
        updateTexCoordsForCenterCrop(lastTextureWidth, lastTextureHeight)
      }
    }
  }

  /**
   * Draws the camera background. Returns early if not ready (initialization in progress).
   * Silently handles any GL errors during transition states.
   */
  fun draw(
      frame: Frame?,
      textureWidth: Int,
      textureHeight: Int,
  ) {
    // Any exception is swallowed, so a failing frame simply stops drawing instead of propagating.
    try {
      // Early exit if not ready - silently return without drawing anything
      if (quadProgram == 0) return
      if (frame == null) return
      // A zero timestamp is treated as no camera image yet, so nothing is drawn.
      if (frame.timestamp == 0L) return

      // Update texture coordinates if dimensions are valid and changed
      if (textureWidth > 0 && textureHeight > 0 &&
          (textureWidth != lastTextureWidth || textureHeight != lastTextureHeight)
      ) {
        // Only a positive size that differs from the last one triggers a recalculation;
        // non-positive sizes keep the previous crop.
        lastTextureWidth = textureWidth
        lastTextureHeight = textureHeight
        updateTexCoordsForCenterCrop(textureWidth, textureHeight)
      }

      // Ensure viewport is set correctly for background rendering
      if (viewportWidth > 0 && viewportHeight > 0) {
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
      }

      // Depth is cleared while depth writes are still on; glClear honors the depth mask, so moving
      // this below glDepthMask(false) would leave stale depth.
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

      // Disable depth testing for background (so it doesn't obscure geometry)
      GLES20.glDisable(GLES20.GL_DEPTH_TEST)
      // The background quad writes no depth, so geometry drawn afterwards is tested only against
      // the cleared depth buffer.
      GLES20.glDepthMask(false)

      GLES20.glUseProgram(quadProgram)

      GLES20.glEnableVertexAttribArray(quadPositionParam)
      GLES20.glEnableVertexAttribArray(quadTexCoordParam)
      // glVertexAttribPointer reads a client buffer from its current position, so both buffers are
      // rewound every frame.
      quadCoordsBuffer.position(0)
      quadTexCoordsBuffer.position(0)

      GLES20.glVertexAttribPointer(
          quadPositionParam,
          2,
          GLES20.GL_FLOAT,
          false,
          0,
          quadCoordsBuffer,
      )
      GLES20.glVertexAttribPointer(
          quadTexCoordParam,
          2,
          GLES20.GL_FLOAT,
          false,
          0,
          quadTexCoordsBuffer,
      )

      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)

      // Four vertices as a triangle strip form two triangles covering the whole viewport.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

      GLES20.glDisableVertexAttribArray(quadPositionParam)
      GLES20.glDisableVertexAttribArray(quadTexCoordParam)
      // Depth writes and testing are always re-enabled here, whatever their state was before draw.
      GLES20.glDepthMask(true)
      GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    } catch (_: Exception) {
      // Silently ignore any exceptions
    }
  }

  /**
   * Updates texture coordinates to maintain CENTER_CROP behavior.
   * This ensures the camera feed maintains its aspect ratio and is scaled/cropped to fill the viewport.
   */
  private fun updateTexCoordsForCenterCrop(
      textureWidth: Int,
      textureHeight: Int,
  ) {
    // Default full texture coordinates
    var u0 = 0f
    // Full coordinates are used when any viewport or texture size is zero, such as before
    // updateViewport has been called.
    var u1 = 1f
    var v0 = 0f
    var v1 = 1f

    // If we have viewport dimensions, calculate center crop
    if (viewportWidth > 0 && viewportHeight > 0 && textureWidth > 0 && textureHeight > 0) {
      // Texture aspect is height over width while viewport aspect is width over height, because
      // the coordinates below turn the image a quarter turn: texture u runs along screen height, v
      // along screen width.
      val textureAspect = textureHeight.toFloat() / textureWidth.toFloat()
      val viewportAspect = viewportWidth.toFloat() / viewportHeight.toFloat()

      if (textureAspect > viewportAspect) {
        // Texture is taller than viewport - crop vertically (remove top/bottom)
        // Scale factor: how much we need to crop vertically
        val scaleY = viewportAspect / textureAspect
        // Example: texture 1920x1080 gives 0.5625, viewport 1080x2400 gives 0.45; scaleY is 0.8,
        // so v spans 0.1 to 0.9.
        val cropAmount = (1f - scaleY) / 2f
        v0 = cropAmount
        v1 = 1f - cropAmount
      } else if (textureAspect < viewportAspect) {
        // Texture is wider than viewport - crop horizontally (remove left/right)
        // Scale factor: how much we need to crop horizontally
        val scaleX = textureAspect / viewportAspect
        // Example: texture 1000x1000 gives 1.0, viewport 1200x1000 gives 1.2; scaleX is about
        // 0.833, so u spans about 0.083 to 0.917.
        val cropAmount = (1f - scaleX) / 2f
        u0 = cropAmount
        u1 = 1f - cropAmount
      }
      // If aspects match, use full texture coordinates (already set)
    }

    // Texture coordinates corresponding to: {-1, -1, 1, -1, -1, 1, 1, 1}
    // This maps to: bottom-left, bottom-right, top-left, top-right
    val texCoords =
        floatArrayOf(
            u1,
            v1, // (-1, -1)
            u1,
            v0, // (1, -1)
            u0,
            v1, // (-1, 1)
            u0,
            v0, // (1, 1)
        )

    // put advances the position, so it is rewound afterwards; the eight floats exactly fill the
    // buffer.
    quadTexCoordsBuffer.clear()
    quadTexCoordsBuffer.put(texCoords)
    quadTexCoordsBuffer.position(0)
  }

  companion object {
    private const val TAG = "CameraRenderer"
    /**
     * Vertex order is bottom-left, bottom-right, top-left, top-right; the texture coordinate array
     * must follow the same order.
     */
    private val QUAD_COORDS = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
  }
}
