package ai.belmelor.core.scanning

import android.content.Context
import android.view.WindowManager
import com.google.ar.core.Session

/**
 * Passes the display rotation and viewport size to the ARCore session after the surface changes,
 * as ARCoreScanner's renderer calls it.
 */
class DisplayRotationHelper(private val context: Context) {
    private var viewportChanged = false
    private var viewportWidth = 0
    private var viewportHeight = 0

    fun onSurfaceChanged(width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
        viewportChanged = true
    }

    fun updateSessionIfNeeded(session: Session) {
        if (viewportChanged) {
            val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            session.setDisplayGeometry(rotation, viewportWidth, viewportHeight)
            viewportChanged = false
        }
    }
}
