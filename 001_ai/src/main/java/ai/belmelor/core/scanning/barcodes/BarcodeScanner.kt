/*
 * Finds barcodes in one camera frame with ML Kit and turns each accepted result into a BaseBarcode
 * with a 2D box and a 3D position. processFrame first picks the detection image. Frames with
 * either side over 1920 pixels go through preprocessInputImage, which downscales them to fit and
 * raises contrast through a Bitmap color matrix. Smaller frames are passed as NV21 bytes. The
 * detector's results are filtered by length, noise patterns and a confidence that depends only on
 * the format. Each surviving box is then rescaled to full-frame pixels, and its center is
 * unprojected with the depth data, intrinsics and camera pose.
 */
package ai.belmelor.core.scanning.barcodes

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.RawDepthData
import ai.belmelor.core.scanning.images.YuvData
import ai.belmelor.core.scanning.pointclouds.PointCloudHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Pose
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

class BarcodeScanner() {
    /**
     * Creates one ML Kit client per instance, limited to nine formats. enableAllPotentialBarcodes
     * lets the detector return candidates it could not decode; those arrive with a null rawValue
     * and are dropped in processFrame.
     */
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_CODE_93,
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_DATA_MATRIX
            )
            .enableAllPotentialBarcodes()
            .build()
    )
    private val TAG = "BarcodeScanner"
    
    /**
     * Suspends until ML Kit finishes, so it must run in a coroutine. It returns an empty list when
     * nothing passes the filters or when detection throws anything other than cancellation.
     */
    suspend fun processFrame(
        yuvData: YuvData,
        rawDepthData: RawDepthData,
        cameraPose: Pose,
        intrinsics: CameraIntrinsics,
    ): List<BaseBarcode> {
        Log.d(TAG, "processing barcode frame: ${System.currentTimeMillis()}")

        try {
            val inputImage =
                if (yuvData.width > 1920 || yuvData.height > 1920) {
                    Log.d(
                        TAG,
                        "High resolution detected (${yuvData.width}x${yuvData.height}), creating scaled InputImage"
                    )
                    preprocessInputImage(yuvData)
                } else {
                    Log.d(
                        TAG,
                        "Standard resolution (${yuvData.width}x${yuvData.height}), using YUV buffers"
                    )
                    // Rotation 0 leaves the image in sensor orientation, so boxes stay in the same
                    // axes as the YUV and depth buffers used for unprojection. On this path the
                    // input image has the frame's own size, so both box scales are 1.
                    val nv21Data = yuvData.toNv21()
                    InputImage.fromByteArray(
                        nv21Data,
                        yuvData.width,
                        yuvData.height,
                        0,
                        InputImage.IMAGE_FORMAT_NV21
                    )
                }

            // Boxes come back in the detection image's pixels and are mapped back to the full frame.
            val boxScaleX = yuvData.width.toFloat() / inputImage.width.toFloat()
            val boxScaleY = yuvData.height.toFloat() / inputImage.height.toFloat()

            // await turns the ML Kit Task into a suspension; a failed task throws here and is
            // caught below.
            val results = scanner.process(inputImage).await()

            // convert results to BaseBarcode instances and filter out invalid entries
            return results.mapNotNull { barcode ->
                val value = barcode.rawValue ?: return@mapNotNull null

                // validate barcode quality before processing
                if (value.isBlank() || value.trim().length < 3) {
                    Log.d(TAG, "Filtering out invalid barcode: '$value' (length: ${value.length})")
                    return@mapNotNull null
                }

                // filter out common noise patterns
                if (isNoisePattern(value.trim())) {
                    Log.d(TAG, "Filtering out noise pattern: '$value'")
                    return@mapNotNull null
                }

                // filter out low confidence detections
                val calculatedConfidence = calculateConfidence(barcode)
                // The confidence comes only from the barcode's format, not from any detector
                // score.
                if (calculatedConfidence < 0.6f) {
                    Log.d(TAG, "Filtering out low confidence barcode: '$value' (confidence: $calculatedConfidence)")
                    return@mapNotNull null
                }

                // For a 2560x1440 frame detected at 1920x1080, a box center at (960, 540) maps to
                // (1280, 720) before unprojection; toInt truncates the fraction. Without a
                // bounding box the position stays null.
                val barcode3D = barcode.boundingBox?.let {
                    PointCloudHelper.unprojectFromBuffers(
                        (it.centerX() * boxScaleX).toInt(),
                        (it.centerY() * boxScaleY).toInt(),
                        yuvData,
                        rawDepthData,
                        intrinsics,
                        cameraPose
                    )
                }
                val type = identifyBarcodeType(value)
                // A missing box becomes an all-zero box, so BaseBarcode always receives one.
                val boundingBox = barcode.boundingBox?.let {
                    BaseBarcode.BoundingBox(
                        it.left * boxScaleX,
                        it.top * boxScaleY,
                        it.width() * boxScaleX,
                        it.height() * boxScaleY
                    )
                } ?: BaseBarcode.BoundingBox(0f, 0f, 0f, 0f)
                // Recomputed from the same format, so it equals calculatedConfidence.
                val finalConfidence = calculateConfidence(barcode)
                val symbology = getBarcodeSymbology(barcode)

                BaseBarcode(
                    text = value,
                    type = type,
                    boundingBox = boundingBox,
                    position = barcode3D,
                    maxConfidence = finalConfidence,
                    recognitionCount = 1,
                    symbol = symbology
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure while processing the frame yields an empty list instead of
            // propagating to the caller.
            Log.e(TAG, "Error processing barcode frame: ${e.message}", e)
            return emptyList()
        }
    }
    
    private fun identifyBarcodeType(value: String): BaseBarcode.BarcodeType {
        // The type depends only on the string length: "1234567" becomes PRONumber, a 12-character
        // value becomes UPC, and a 13-digit EAN-13 value becomes Unknown.
        return when (value.length) {
            7, 8, 9, 10 -> BaseBarcode.BarcodeType.PRONumber
            12 -> BaseBarcode.BarcodeType.UPC
            else -> BaseBarcode.BarcodeType.Unknown
        }
    }
    
    /**
     * filters out common noise patterns that can appear in low-quality image data
     */
    private fun isNoisePattern(value: String): Boolean {
        // filter out repeated characters (like "aaaa..." or "111111...")
        if (value.all { it == value.first() }) {
            // The caller passes a trimmed value of at least three characters, so first() has an
            // element to compare against.
            return true
        }
        
        // filter out values without any letters or digits
        if (value.all { !it.isLetterOrDigit() }) {
            return true
        }
        
        // filter out common noise patterns
        val noisePatterns = listOf(
            // patterns that look like random noise
            Regex("^[\\s\\-_=+.,:;!@#$%^&*()\\[\\]{}|\\\\/<>?`~\"']*$"),
            // repeated character pairs (3+ times)
            Regex("^(..)\\1{2,}$"),
            // repeated characters
            Regex("^(.)\\1{4,}$") // 5+ repeated characters
        )
        
        // Each regex must match the whole string. The first matches strings made only of
        // whitespace and the listed punctuation. The second matches a two-character unit repeated
        // at least three times, so "ababab" matches and "ab12ab" does not. Values that pass all
        // three are still checked against a case-insensitive placeholder list, so "Test" is
        // rejected.
        if (noisePatterns.any { it.matches(value) }) {
            return true
        }

        // common placeholder values
        return listOf("test", "example", "sample", "demo", "null", "undefined")
            .contains(value.lowercase(Locale.ROOT))
    }
    
    private fun preprocessInputImage(yuvData: YuvData): InputImage {
        val maxDimension = 1920
        val scaleX = maxDimension.toFloat() / yuvData.width.toFloat()
        val scaleY = maxDimension.toFloat() / yuvData.height.toFloat()
        // The smaller factor keeps both sides within 1920: for 4000x3000, scaleX is 0.48 and
        // scaleY is 0.64, so 0.48 is used.
        val scale = minOf(scaleX, scaleY)

        // This branch handles a frame that already fits, which gets only the contrast step at full
        // size.
        if (scale >= 1.0f && yuvData.width <= maxDimension && yuvData.height <= maxDimension) {
            return enhanceContrastAndBrightness(yuvData)
        }

        // Truncation can shorten a side by one pixel. processFrame divides the frame size by these
        // sizes, so boxes map back in proportion.
        val newWidth = (yuvData.width * scale).toInt()
        val newHeight = (yuvData.height * scale).toInt()

        Log.d(
            TAG,
            "Scaling image from ${yuvData.width}x${yuvData.height} to ${newWidth}x${newHeight} (scale: $scale)"
        )

        try {
            val bitmap = yuvData.toBitmap()

            // scale may return the same object when the size is unchanged, which is why recycling
            // below compares references first.
            val scaledBitmap = bitmap.scale(newWidth, newHeight)
            // A contrast of 1.5 multiplies each RGB channel and clamps it, so 120 becomes 180 and
            // 200 becomes 255; alpha is kept.
            val enhancedBitmap = enhanceContrast(scaledBitmap, 1.5f)

            if (bitmap != scaledBitmap) {
                bitmap.recycle()
            }
            if (scaledBitmap != enhancedBitmap) {
                scaledBitmap.recycle()
            }

            return InputImage.fromBitmap(enhancedBitmap, 0)
        } catch (e: Exception) {
            Log.e(TAG, "Error processing image, using original: ${e.message}")
            // The fallback decodes the frame again at full size; if that also throws,
            // processFrame's catch returns an empty list.
            return InputImage.fromBitmap(yuvData.toBitmap(), 0)
        }
    }

    /**
     * Uses the bitmap overload's defaults, contrast 1.5 and brightness 0, at the original
     * resolution.
     */
    private fun enhanceContrastAndBrightness(yuvData: YuvData): InputImage {
        try {
            val bitmap = yuvData.toBitmap()
            val enhancedBitmap = enhanceContrastAndBrightness(bitmap)

            if (bitmap != enhancedBitmap) {
                bitmap.recycle()
            }

            return InputImage.fromBitmap(enhancedBitmap, 0)
        } catch (e: Exception) {
            Log.e(TAG, "Error enhancing contrast, using original: ${e.message}")
            return InputImage.fromBitmap(yuvData.toBitmap(), 0)
        }
    }
    
    private fun imageToBitmap(image: Image): Bitmap {
        val planes = image.planes
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]
        
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        
        // The NV21 array is sized as the sum of the bytes left in all three plane buffers.
        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()
        
        val nv21 = ByteArray(ySize + uSize + vSize)
        
        yBuffer.get(nv21, 0, ySize)
        
        val uvPixelStride = uPlane.pixelStride
        // With a pixel stride of 1 the U bytes are copied first, followed by the V bytes.
        if (uvPixelStride == 1) {
            uBuffer.get(nv21, ySize, uSize)
            vBuffer.get(nv21, ySize + uSize, vSize)
        } else {
            // interleave V and U samples into NV21 order
            val uvRowStride = uPlane.rowStride
            val uvWidth = image.width / 2
            val uvHeight = image.height / 2

            var uvIndex = 0
            for (row in 0 until uvHeight) {
                for (col in 0 until uvWidth) {
                    // Both the U and V buffers are read at the offset built from the U plane's row
                    // and pixel strides. With rowStride 640 and pixelStride 2, row 1 col 2 reads
                    // offset 644.
                    val uIndex = row * uvRowStride + col * uvPixelStride
                    val nv21Index = ySize + uvIndex * 2
                    nv21[nv21Index] = vBuffer[uIndex]
                    nv21[nv21Index + 1] = uBuffer[uIndex]
                    uvIndex++
                }
            }
        }
        
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        // The frame goes through a JPEG at quality 85 and is decoded back, so the returned bitmap
        // carries compression loss.
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 85, out)
        val imageBytes = out.toByteArray()
        
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }
    
    /**
     * Draws the source into a new bitmap of the same size through the matrix. The source is left
     * unchanged and the caller decides whether to recycle it.
     */
    private fun enhanceContrast(bitmap: Bitmap, contrast: Float): Bitmap {
        val colorMatrix = ColorMatrix(floatArrayOf(
            contrast, 0f, 0f, 0f, 0f,
            0f, contrast, 0f, 0f, 0f,
            0f, 0f, contrast, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        ))

        // The source's config is reused when present; otherwise androidx createBitmap picks its
        // default config.
        val enhancedBitmap =
            bitmap.config?.let { createBitmap(bitmap.width, bitmap.height, it) }
                ?: createBitmap(bitmap.width, bitmap.height)
        val canvas = Canvas(enhancedBitmap)
        val paint = Paint().apply {
            colorFilter = ColorMatrixColorFilter(colorMatrix)
        }

        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return enhancedBitmap
    }

    /**
     * The brightness offset is added after scaling, in 0–255 units: with contrast 1.5 and
     * brightness 10, a channel of 100 becomes 160.
     */
    private fun enhanceContrastAndBrightness(bitmap: Bitmap, contrast: Float = 1.5f, brightness: Float = 0.0f): Bitmap {
        val colorMatrix = ColorMatrix(floatArrayOf(
            contrast, 0f, 0f, 0f, brightness,
            0f, contrast, 0f, 0f, brightness,
            0f, 0f, contrast, 0f, brightness,
            0f, 0f, 0f, 1f, 0f
        ))

        val enhancedBitmap =
            bitmap.config?.let { createBitmap(bitmap.width, bitmap.height, it) }
                ?: createBitmap(bitmap.width, bitmap.height)
        val canvas = Canvas(enhancedBitmap)
        val paint = Paint().apply {
            colorFilter = ColorMatrixColorFilter(colorMatrix)
        }

        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return enhancedBitmap
    }
    
    /**
     * Returns a new bitmap of the same size and config with the source drawn through a default
     * ColorMatrix. The source is not recycled here.
     */
    private fun sharpenImage(bitmap: Bitmap): Bitmap {
        val sharpenKernel = floatArrayOf(
            0f, -1f, 0f,
            -1f, 5f, -1f,
            0f, -1f, 0f
        )

        val sharpenedBitmap =
            bitmap.config?.let { createBitmap(bitmap.width, bitmap.height, it) }
                ?: createBitmap(bitmap.width, bitmap.height)
        val canvas = Canvas(sharpenedBitmap)
        val paint = Paint().apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix())
        }

        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return sharpenedBitmap
    }

    /**
     * calculates confidence score for barcode detection based on its format
     */
    private fun calculateConfidence(barcode: Barcode): Float {
        // Values are fixed per format group: 0.85 for the listed linear codes, 0.95 for 2D codes,
        // and 0.7 for any other format such as Code 93.
        return when (barcode.format) {
            Barcode.FORMAT_CODE_128,
            Barcode.FORMAT_CODE_39,
            Barcode.FORMAT_EAN_13,
            Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_UPC_A,
            Barcode.FORMAT_UPC_E -> 0.85f
            Barcode.FORMAT_DATA_MATRIX,
            Barcode.FORMAT_QR_CODE,
            Barcode.FORMAT_PDF417 -> 0.95f
            else -> 0.7f
        }
    }
    
    /**
     * maps the barcode format to a readable symbology name
     */
    private fun getBarcodeSymbology(barcode: Barcode): String {
        // Formats not listed here, including FORMAT_UNKNOWN, map to "Unknown".
        return when (barcode.format) {
            Barcode.FORMAT_CODE_128 -> "Code 128"
            Barcode.FORMAT_CODE_39 -> "Code 39"
            Barcode.FORMAT_CODE_93 -> "Code 93"
            Barcode.FORMAT_CODABAR -> "Codabar"
            Barcode.FORMAT_EAN_13 -> "EAN-13"
            Barcode.FORMAT_EAN_8 -> "EAN-8"
            Barcode.FORMAT_ITF -> "ITF"
            Barcode.FORMAT_UPC_A -> "UPC-A"
            Barcode.FORMAT_UPC_E -> "UPC-E"
            Barcode.FORMAT_QR_CODE -> "QR Code"
            Barcode.FORMAT_DATA_MATRIX -> "Data Matrix"
            Barcode.FORMAT_PDF417 -> "PDF417"
            Barcode.FORMAT_AZTEC -> "Aztec"
            else -> "Unknown"
        }
    }
}
