package ai.belmelor.core.documents

import ai.belmelor.core.scanning.pointclouds.Point2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.hypot
import kotlin.math.max

class DocumentUtils(imageBytes: ByteArray) {

    private var workingBitmap: Bitmap? = null
    private var width = 0
    private var height = 0

    init {
        // 1. Decode the raw bytes
        workingBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalArgumentException("Provided ByteArray could not be decoded into a Bitmap.")

        // 2. Read EXIF metadata
        val inputStream = ByteArrayInputStream(imageBytes)
        // The bytes are read again for EXIF because decoding does not apply the orientation tag.
        val exif = ExifInterface(inputStream)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        // 3. Create a matrix to adjust the pixel orientation
        val rotationMatrix = Matrix()
        // Only the three pure rotations are applied. Other values, including mirrored ones, leave
        // the pixels as decoded.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotationMatrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotationMatrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotationMatrix.postRotate(270f)
        }

        // 4. If a rotation is needed, create a new permanently redrawn bitmap
        if (!rotationMatrix.isIdentity) {
            val oldBitmap = workingBitmap!!
            val rotatedBitmap = Bitmap.createBitmap(
                oldBitmap, 0, 0, oldBitmap.width, oldBitmap.height, rotationMatrix, true
            )

            // Only recycle the old one if a new object was actually allocated
            if (rotatedBitmap != oldBitmap) {
                oldBitmap.recycle()
            }

            workingBitmap = rotatedBitmap
        }

        // Store dimensions now that the bitmap is oriented correctly
        width = workingBitmap!!.width
        height = workingBitmap!!.height
    }

    /**
     * Crops the document using 4 screen coordinates from the UI, adds padding, and flattens the perspective.
     */
    fun basicCrop(
        uiCorners: List<Point2>,
        viewWidth: Float,
        viewHeight: Float,
        paddingPercent: Float = 0.12f // 12% padding
    ): DocumentUtils {
        val bitmapToProcess = workingBitmap ?: throw IllegalStateException("Source image has already been released.")

        // --- 1. Map UI coordinates to Image coordinates ---
        val imageRatio = width.toFloat() / height.toFloat()
        val viewRatio = viewWidth / viewHeight

        var scale: Float
        var xOffset: Float
        var yOffset: Float

        // The preview is assumed to fill the view and crop the overflow, centred. A view narrower
        // than the image is scaled by height and overflows sideways. Example: a 4000x3000 image in
        // a 1080x1920 view gives scale 0.64, scaled width 2560 and xOffset 740, so UI x=0 maps to
        // image x 1156.25.
        if (viewRatio < imageRatio) {
            scale = viewHeight / height.toFloat()
            val scaledWidth = width * scale
            xOffset = (scaledWidth - viewWidth) / 2f
            yOffset = 0f
        } else {
            scale = viewWidth / width.toFloat()
            xOffset = 0f
            val scaledHeight = height * scale
            yOffset = (scaledHeight - viewHeight) / 2f
        }

        val imgCorners = uiCorners.map { point ->
            Point2(
                (point.x + xOffset) / scale,
                (point.y + yOffset) / scale
            )
        }

        // --- 2. Add Padding (Expand outward from the center) ---
        // Calculate the center of the 4 points
        val centerX = imgCorners.map { it.x }.sum() / 4f
        // Dividing by 4 assumes exactly four corners; any other count is rejected only later, in
        // sortQuadPointsRobust.
        val centerY = imgCorners.map { it.y }.sum() / 4f

        // Push each point further away from the center based on the padding percentage
        val paddedCorners = imgCorners.map { point ->
            val dx = point.x - centerX
            val dy = point.y - centerY

            // Multiply the vector to the point by (1 + padding) to give it wiggle room
            val newX = centerX + (dx * (1f + paddingPercent))
            val newY = centerY + (dy * (1f + paddingPercent))

            // Clamp the coordinates so they don't accidentally go outside the physical image bounds
            Point2(
                x = newX.coerceIn(0f, width.toFloat()),
                y = newY.coerceIn(0f, height.toFloat())
            )
        }

        // --- 3. Robust sort of points ---
        val src = sortQuadPointsRobust(paddedCorners)

        // --- 4. Calculate target dimensions based on the padded points ---
        val widthTop = hypot((src[1].x - src[0].x).toDouble(), (src[1].y - src[0].y).toDouble()).toFloat()
        val widthBottom = hypot((src[2].x - src[3].x).toDouble(), (src[2].y - src[3].y).toDouble()).toFloat()
        // Taking the longer of each pair of opposite edges keeps the output from shrinking the
        // longer side.
        val targetWidth = max(widthTop, widthBottom).toInt()

        val heightRight = hypot((src[2].x - src[1].x).toDouble(), (src[2].y - src[1].y).toDouble()).toFloat()
        val heightLeft = hypot((src[3].x - src[0].x).toDouble(), (src[3].y - src[0].y).toDouble()).toFloat()
        val targetHeight = max(heightRight, heightLeft).toInt()

        // A floor of 4 keeps createBitmap from getting a zero size when the corners collapse onto
        // one line or point.
        val safeWidth = max(4, targetWidth)
        val safeHeight = max(4, targetHeight)

        // --- 5. Warp the perspective ---
        val dstArray = floatArrayOf(
            0f, 0f,                                      // Top-Left
            safeWidth.toFloat(), 0f,                     // Top-Right
            safeWidth.toFloat(), safeHeight.toFloat(),   // Bottom-Right
            0f, safeHeight.toFloat()                     // Bottom-Left
        )

        val srcArray = floatArrayOf(
            src[0].x, src[0].y,
            src[1].x, src[1].y,
            src[2].x, src[2].y,
            src[3].x, src[3].y
        )

        val croppedBitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(croppedBitmap)
        val matrix = Matrix()
        // With four pairs this maps the source quad onto the output rectangle, so srcArray and
        // dstArray must list corners in the same order.
        matrix.setPolyToPoly(srcArray, 0, dstArray, 0, 4)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The matrix is applied before drawing, so the bitmap is drawn in source-image coordinates
        // and only the quad lands inside the output.
        canvas.concat(matrix)
        canvas.drawBitmap(bitmapToProcess, 0f, 0f, paint)

        // --- 6. Cleanup old bitmap to save memory ---
        bitmapToProcess.recycle()
        workingBitmap = croppedBitmap

        // Update internal dimensions
        width = croppedBitmap.width
        height = croppedBitmap.height

        return this
    }

    /**
     * Releases the bitmap, converts it to a compressed ByteArray, and flushes internal references.
     */
    fun getByteArray(): ByteArray {
        // After this call, every further call on the instance throws.
        val bitmapToProcess = workingBitmap ?: throw IllegalStateException("Source image has already been released.")

        val outputStream = ByteArrayOutputStream()
        bitmapToProcess.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        val byteArray = outputStream.toByteArray()

        bitmapToProcess.recycle()
        workingBitmap = null // Flush the memory reference

        return byteArray
    }

    // --- Helper to sort the 4 points reliably ---
    private fun sortQuadPointsRobust(points: List<Point2>): List<Point2> {
        require(points.size == 4) { "Perspective transformation requires exactly 4 points." }

        // Corners are ordered by x+y for the diagonal and x-y for the other two. The result must
        // be TL, TR, BR, BL to match dstArray.
        val topLeft = points.minByOrNull { it.x + it.y }!!
        val bottomRight = points.maxByOrNull { it.x + it.y }!!

        // Every point equal to topLeft or bottomRight is dropped. With duplicate corners, topRight
        // and bottomLeft can be the same point, and an empty remainder throws at the next line.
        val remainingPoints = points.filter { it != topLeft && it != bottomRight }

        val topRight = remainingPoints.maxByOrNull { it.x - it.y }!!
        val bottomLeft = remainingPoints.minByOrNull { it.x - it.y }!!

        return listOf(topLeft, topRight, bottomRight, bottomLeft)
    }
}
