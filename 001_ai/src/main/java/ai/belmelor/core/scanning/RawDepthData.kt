package ai.belmelor.core.scanning

import java.nio.ShortBuffer

// Holds raw depth map data
data class RawDepthData(
    val buffer: ShortBuffer,
    val width: Int,
    val height: Int
) {
    // Width and height of the depth map
    val shape: Shape = Shape(width, height)
    
    /**
     * Two shapes with the same width and height are equal, because data classes compare by value.
     */
    data class Shape(val width: Int, val height: Int)
}
