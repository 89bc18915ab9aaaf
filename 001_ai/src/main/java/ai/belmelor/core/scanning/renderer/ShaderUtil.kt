package ai.belmelor.core.scanning.renderer

import android.content.Context
import android.opengl.GLES20
import java.io.IOException

/**
 * GL helpers PointsRenderer calls: compile a shader from an asset file and check for GL errors.
 */
object ShaderUtil {

    /** Compiles the shader source read from the asset [filename]; returns the shader name. */
    @Throws(IOException::class)
    fun loadGLShader(tag: String, context: Context, type: Int, filename: String): Int {
        val code = context.assets.open(filename).bufferedReader().use { it.readText() }
        var shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, code)
        GLES20.glCompileShader(shader)

        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            android.util.Log.e(tag, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            shader = 0
        }
        if (shader == 0) throw RuntimeException("Error creating shader.")
        return shader
    }

    /** Throws if GL reported an error, after logging every pending one. */
    fun checkGLError(tag: String, label: String) {
        var lastError = GLES20.GL_NO_ERROR
        var error = GLES20.glGetError()
        while (error != GLES20.GL_NO_ERROR) {
            android.util.Log.e(tag, "$label: glError $error")
            lastError = error
            error = GLES20.glGetError()
        }
        if (lastError != GLES20.GL_NO_ERROR) throw RuntimeException("$label: glError $lastError")
    }
}
