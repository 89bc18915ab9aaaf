/*
 * Holds the three planes of a YUV frame with their strides and turns it into NV21 bytes, a JPEG,
 * or a Bitmap. toNv21 copies the Y plane and interleaves V and U, optionally rotating by a quarter
 * turn. compressToJpeg passes that array to Android's YuvImage, swapping dimensions for 90 and 270
 * degrees, and toBitmap decodes such a JPEG, while toArgbBitmap converts each pixel directly.
 * Chroma is read as one sample per 2x2 block of luma, and U and V share the same row and pixel
 * strides.
 */
package ai.belmelor.core.scanning.images

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Container for YUV image planes with their strides and dimensions.
 */
data class YuvData(
    val yBuffer: ByteArray,
    val uBuffer: ByteArray,
    val vBuffer: ByteArray,
    val width: Int,
    val height: Int,
    val yRowStride: Int,
    val uvPixelStride: Int,
    val uvRowStride: Int
) {
    enum class ImageRotation(val degrees: Int) {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(270);

        /**
         * True for 90 and 270 because those turns make the output width the source height and vice
         * versa.
         */
        val swapsDimensions: Boolean
            get() = this == ROTATION_90 || this == ROTATION_270

        companion object {
            fun fromDegrees(degrees: Int): ImageRotation {
                // Maps any integer into 0..359 before rounding to the nearest quarter turn, e.g.
                // -90 becomes 270 and 450 becomes 90; 44 gives ROTATION_0, 45 gives ROTATION_90,
                // and 315..359 wrap back to ROTATION_0.
                val normalized = ((degrees % 360) + 360) % 360
                return when (normalized) {
                    in 45 until 135 -> ROTATION_90
                    in 135 until 225 -> ROTATION_180
                    in 225 until 315 -> ROTATION_270
                    else -> ROTATION_0
                }
            }
        }
    }

    fun compressToJpeg(
        outputFile: File,
        rotation: ImageRotation = ImageRotation.ROTATION_0,
        quality: Int = 80
    ) {
        // use closes the file stream even when compression throws.
        FileOutputStream(outputFile).use { stream ->
            compressToJpeg(stream, rotation, quality)
        }
    }

    fun compressToJpeg(
        outputStream: OutputStream,
        rotation: ImageRotation = ImageRotation.ROTATION_0,
        quality: Int = 80
    ) {
        // toNv21 already lays the pixels out rotated, so only the dimensions below need adjusting.
        val nv21 = toNv21(rotation)
        // Use YuvImage to convert to JPEG
        val width = if (rotation.swapsDimensions) height else width
        // The local width declared above shadows the property, so this.width is needed here; a
        // 640x480 frame at ROTATION_90 becomes 480x640.
        val height = if (rotation.swapsDimensions) this.width else this.height

        // Passing null strides lets YuvImage assume packed rows, which matches toNv21's output
        // with no row padding.
        val yuvImage = android.graphics.YuvImage(
            nv21,
            android.graphics.ImageFormat.NV21,
            width,
            height,
            null
        )
        yuvImage.compressToJpeg(
            android.graphics.Rect(0, 0, width, height),
            quality,
            outputStream
        )
    }

    fun toBitmap(): android.graphics.Bitmap {
        val tempOutputStream = java.io.ByteArrayOutputStream()
        // Decodes via a lossy JPEG round trip at quality 85 with no rotation.
        compressToJpeg(tempOutputStream, ImageRotation.ROTATION_0, 85)
        val jpegData = tempOutputStream.toByteArray()
        return android.graphics.BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
    }

    fun toArgbBitmap(): android.graphics.Bitmap {
        val output = IntArray(width * height)
        
        val yRowStride = yRowStride
        val uvRowStride = uvRowStride
        val uvPixelStride = uvPixelStride
        
        var index = 0
        for (j in 0 until height) {
            val pYRow = j * yRowStride
            // Each chroma row covers two luma rows, so row j reads chroma row j / 2.
            val pUVRow = (j / 2) * uvRowStride
            
            for (i in 0 until width) {
                val yValue = (0xFF and yBuffer[pYRow + i].toInt())
                // Two neighbouring luma columns share one chroma sample; e.g. i = 5 with
                // uvPixelStride 2 reads offset 4 in the chroma row.
                val pIndex = pUVRow + (i / 2) * uvPixelStride
                
                // Subtracting 128 centres chroma on zero so it can push the colour either way.
                val uValue = (0xFF and uBuffer[pIndex].toInt()) - 128
                val vValue = (0xFF and vBuffer[pIndex].toInt()) - 128

                // YUV to RGB conversion
                var r = (yValue + (5743 * vValue shr 12)).toInt()
                // The coefficients are scaled by 4096 and undone by shr 12; since shr binds looser
                // than + and *, the whole U and V sum is shifted together.
                var g = (yValue - (1410 * uValue + 2925 * vValue shr 12)).toInt()
                var b = (yValue + (7258 * uValue shr 12)).toInt()

                // Clamps to 0..255; e.g. y = 250 and v = 127 give 250 + (729361 shr 12) = 428,
                // stored as 255.
                if (r < 0) r = 0 else if (r > 255) r = 255
                if (g < 0) g = 0 else if (g > 255) g = 255
                if (b < 0) b = 0 else if (b > 255) b = 255

                // Packs an opaque alpha with red, green and blue into one ARGB int.
                output[index++] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        
        return android.graphics.Bitmap.createBitmap(output, width, height, android.graphics.Bitmap.Config.ARGB_8888)
    }

    fun toNv21(rotationDegrees: ImageRotation = ImageRotation.ROTATION_0): ByteArray {
        val width = width
        val height = height
        val ySize = width * height
        // Y takes width*height bytes and the interleaved chroma half as many, e.g. 640x480 needs
        // 307200 + 153600 = 460800.
        val nv21 = ByteArray(ySize + ySize / 2)
        
        val yBuf = yBuffer
        val uBuf = uBuffer
        val vBuf = vBuffer
        
        // A yRowStride of zero or less is treated as packed rows of exactly width bytes.
        val yRowStride = if (this.yRowStride > 0) this.yRowStride else width
        val uvRowStride = this.uvRowStride
        val uvPixelStride = this.uvPixelStride
        // Integer division drops the last row or column of odd-sized frames from the chroma
        // output.
        val uvHeight = height / 2
        val uvWidth = width / 2

        when (rotationDegrees) {
            ImageRotation.ROTATION_0 -> {
                // Copy Y plane
                if (yRowStride == width) {
                    // Without row padding the whole plane is one contiguous copy.
                    System.arraycopy(yBuf, 0, nv21, 0, ySize)
                } else {
                    for (i in 0 until height) {
                        System.arraycopy(yBuf, i * yRowStride, nv21, i * width, width)
                    }
                }
                
                // Interleave UV to NV21 (V then U)
                var outPos = ySize
                for (row in 0 until uvHeight) {
                    var inPos = row * uvRowStride
                    for (col in 0 until uvWidth) {
                        // NV21 stores V before U; one inPos serves both planes because they share
                        // strides.
                        nv21[outPos++] = vBuf[inPos] // V
                        nv21[outPos++] = uBuf[inPos] // U
                        inPos += uvPixelStride
                    }
                }
            }
            ImageRotation.ROTATION_90 -> {
                // Rotate Y plane 90 degrees
                for (y in 0 until height) {
                    val yOfs = y * yRowStride
                    val outX = height - 1 - y
                    for (x in 0 until width) {
                        // Source (x, y) goes to row x, column height-1-y of an image height pixels
                        // wide, a clockwise turn; with width 4 and height 2, (0,0) lands at index
                        // 1, the top-right.
                        nv21[x * height + outX] = yBuf[yOfs + x]
                    }
                }
                
                // Rotate UV plane and interleave
                for (y in 0 until uvHeight) {
                    val uvOfs = y * uvRowStride
                    val outX = uvHeight - 1 - y
                    for (x in 0 until uvWidth) {
                        val inIdx = uvOfs + x * uvPixelStride
                        // NV21 interleaved: V then U
                        val uvOutIdx = ySize + (x * uvHeight + outX) * 2
                        nv21[uvOutIdx] = vBuf[inIdx]
                        nv21[uvOutIdx + 1] = uBuf[inIdx]
                    }
                }
            }
            ImageRotation.ROTATION_180 -> {
                // Rotate Y plane 180 degrees
                for (y in 0 until height) {
                    val yOfs = y * yRowStride
                    // Flips both axes: source row y fills output row height-1-y, written right to
                    // left.
                    val outBase = (height - 1 - y) * width
                    for (x in 0 until width) {
                        nv21[outBase + (width - 1 - x)] = yBuf[yOfs + x]
                    }
                }
                
                // Rotate UV plane and interleave
                for (y in 0 until uvHeight) {
                    val uvOfs = y * uvRowStride
                    // An output chroma row is uvWidth pairs, uvWidth*2 bytes long.
                    val uvOutBase = ySize + (uvHeight - 1 - y) * uvWidth * 2
                    for (x in 0 until uvWidth) {
                        val inIdx = uvOfs + x * uvPixelStride
                        val uvOutIdx = uvOutBase + (uvWidth - 1 - x) * 2
                        nv21[uvOutIdx] = vBuf[inIdx]
                        nv21[uvOutIdx + 1] = uBuf[inIdx]
                    }
                }
            }
            ImageRotation.ROTATION_270 -> {
                // Rotate Y plane 270 degrees
                for (y in 0 until height) {
                    val yOfs = y * yRowStride
                    val outX = y
                    for (x in 0 until width) {
                        // Source (x, y) goes to row width-1-x, column y; with width 4 and height
                        // 2, (0,0) lands at index 6, the bottom-left.
                        nv21[(width - 1 - x) * height + outX] = yBuf[yOfs + x]
                    }
                }
                
                // Rotate UV plane and interleave
                for (y in 0 until uvHeight) {
                    val uvOfs = y * uvRowStride
                    val outX = y
                    for (x in 0 until uvWidth) {
                        val inIdx = uvOfs + x * uvPixelStride
                        // Mirrors the Y mapping on the half-size chroma grid, two bytes per pair.
                        val uvOutIdx = ySize + ((uvWidth - 1 - x) * uvHeight + outX) * 2
                        nv21[uvOutIdx] = vBuf[inIdx]
                        nv21[uvOutIdx + 1] = uBuf[inIdx]
                    }
                }
            }
        }
        
        return nv21
    }
}
