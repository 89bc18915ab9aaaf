/*
 * Exposes the scanner's toggleFlashlight as a Boolean-to-Boolean function value.
 */
package ai.belmelor.core.scanning

internal typealias FlashlightToggle = (Boolean) -> Boolean

internal fun ARCoreScanner.flashlightToggle(): FlashlightToggle = ::toggleFlashlight
