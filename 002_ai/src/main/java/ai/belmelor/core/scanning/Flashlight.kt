package ai.belmelor.core.scanning

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 *
 * 1. **AUTO**: Enables when scene is **dark**, Disables when scene is **bright**
 * 2. **MANUAL**
 *  * `ON` - forces on
 *  * `OFF` - forces off
 *
 * Flashlight behaviour:
 * - Every tracked frame contributes its average pixel intensity
 *   (0 = black, 1 = white).
 * - Per frame, the intensity is folded in with an asymmetric exponential
 *   moving average: [darkerAlpha] when getting darker, [lighterAlpha]
 *   when getting brighter. The light therefore comes on within a few
 *   dark frames but stays on for a long time.
 * - The light switches on when the average falls below [onThreshold]
 *   and off again only when it climbs above [offThreshold]. The gap
 *   between the thresholds keeps the light from flickering.
 * - [smoothedIntensity] is the persistent average. It starts at 0.4.
 */
class Flashlight(
    private val onThreshold: Float = 0.25f,
    private val offThreshold: Float = 0.55f,
    private val darkerAlpha: Float = 0.2f,
    private val lighterAlpha: Float = 0.02f
) {
    enum class Mode { AUTO, ON, OFF }

    private val _mode = MutableStateFlow(Mode.AUTO)
    val mode: StateFlow<Mode> = _mode.asStateFlow()
    var smoothedIntensity: Float = 0.4f
        private set
    var flashlightOn: Boolean = false
        private set

    /**
     * The default reports failure, so flashlightOn stays false until a hardware toggle is
     * registered.
     */
    private var hardwareToggle: (desiredOn: Boolean) -> Boolean = { false }

    fun registerFlashModeToggle(toggle: (desiredOn: Boolean) -> Boolean) {
        hardwareToggle = toggle
    }


    fun trackIntensity(pixelIntensity: Float) {
        // Example from 0.4: a black frame (0) with 0.2 gives 0.32, while a white frame (1) with
        // 0.02 gives only 0.412.
        val alpha = if (pixelIntensity < smoothedIntensity) darkerAlpha else lighterAlpha
        smoothedIntensity = alpha * pixelIntensity + (1 - alpha) * smoothedIntensity
        // The average keeps updating in ON and OFF, so switching back to AUTO starts from current
        // lighting.
        if (_mode.value == Mode.AUTO) {
            decideToggle()?.let { desiredOn -> applyToggle(desiredOn) }
        }
    }

    /**
     * AUTO changes nothing at once. The light keeps its state until a tracked frame crosses a
     * threshold.
     */
    fun setMode(newMode: Mode) {
        _mode.value = newMode
        when (newMode) {
            Mode.ON -> applyToggle(true)
            Mode.OFF -> applyToggle(false)
            Mode.AUTO -> {}
        }
    }

    /**
     * Sends the ON or OFF request to the hardware again. In AUTO this does nothing.
     */
    fun reapplyMode() = setMode(_mode.value)

    /**
     * Null means no change. Between the two thresholds the current state holds.
     */
    private fun decideToggle(): Boolean? = when {
        !flashlightOn && smoothedIntensity < onThreshold -> true
        flashlightOn && smoothedIntensity > offThreshold -> false
        else -> null
    }

    private fun applyToggle(on: Boolean) {
        // The light only counts as on when the hardware accepted the request
        flashlightOn = if (hardwareToggle(on)) on else false
    }
}
