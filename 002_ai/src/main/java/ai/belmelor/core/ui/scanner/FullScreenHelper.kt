/*
 * Sets the decor view's system UI flags for sticky immersive full screen whenever it is called
 * with hasFocus true. A false call changes nothing, so the flags already set stay as they were.
 */
package ai.belmelor.core.ui.scanner

import android.app.Activity
import android.view.View

/**
 * Hides the system bars (immersive sticky) while the window has focus.
 */
object FullScreenHelper {
    fun setFullScreenOnWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        if (hasFocus) {
            // The LAYOUT_ flags lay content out as if the bars were already hidden, so the layout
            // does not jump when the bars hide or come back.
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }
}
