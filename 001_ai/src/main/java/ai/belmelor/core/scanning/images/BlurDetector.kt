package ai.belmelor.core.scanning.images

/**
 * A blur detector that uses the "Variance of Laplacian" method.
 * This implementation works directly with YuvData's Y-plane.
 */
class BlurDetector {
    /**
     * Kept between calls so frames of the same size reuse one array; it is reallocated only when
     * width * height changes.
     */
    private var grayPixels: ByteArray? = null

    /**
     * Calculates blur for a YuvData frame. Uses only the Y (luminance) plane.
     * Handles YuvData's rowStride padding automatically.
     *
     * @param yuvData The input YUV frame.
     * @param threshold The threshold for determining if it's blurry.
     * @return True if the image is considered blurry.
     */
    fun isBlurry(yuvData: YuvData, threshold: Double): Boolean {
        val width = yuvData.width
        val height = yuvData.height
        val yBuffer = yuvData.yBuffer
        val rowStride = yuvData.yRowStride

        // Re-allocate buffer if size changed
        val neededSize = width * height
        if (grayPixels == null || grayPixels?.size != neededSize) {
            grayPixels = ByteArray(neededSize)
        }
        
        val yPixels = grayPixels!!

        // Copy from Y buffer to contiguous pixels array handling rowStride
        if (rowStride == width) {
            // When rowStride equals width, the rows have no padding, so one copy of width * height
            // bytes moves the whole plane.
            System.arraycopy(yBuffer, 0, yPixels, 0, neededSize)
        } else {
            var dstPos = 0
            for (r in 0 until height) {
                val srcPos = r * rowStride
                System.arraycopy(yBuffer, srcPos, yPixels, dstPos, width)
                dstPos += width
            }
        }

        val variance = applyLaplacianAndGetVariance(yPixels, width, height)
        // Lower variance means weaker edges. The comparison is strict, so a variance equal to
        // threshold is not blurry.
        return variance < threshold
    }

    private fun applyLaplacianAndGetVariance(gray: ByteArray, width: Int, height: Int): Double {
        var sum = 0.0
        var sumSq = 0.0
        var count = 0

        // 3x3 Laplacian Kernel: 
        // [0,  1, 0]
        // [1, -4, 1]
        // [0,  1, 0]
        
        // Iterating avoiding border pixels
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val idx = y * width + x
                // Masking with 0xFF reads the signed byte as 0..255, so 200 stays 200 instead of
                // becoming -56.
                val center = gray[idx].toInt() and 0xFF
                val left = gray[idx - 1].toInt() and 0xFF
                val right = gray[idx + 1].toInt() and 0xFF
                val top = gray[idx - width].toInt() and 0xFF
                val bottom = gray[idx + width].toInt() and 0xFF

                // A flat area of 100s gives 0. A lone 200 among 100s gives 400 - 800 = -400.
                val laplacianValue = left + right + top + bottom - 4.0 * center
                
                sum += laplacianValue
                sumSq += laplacianValue * laplacianValue
                count++
            }
        }

        // A frame narrower or shorter than 3 pixels has no interior pixel, so it yields 0.0 and
        // counts as blurry for any positive threshold.
        if (count == 0) return 0.0

        val mean = sum / count
        // Var(X) = E[X^2] - (E[X])^2
        return (sumSq / count) - (mean * mean)
    }
}
