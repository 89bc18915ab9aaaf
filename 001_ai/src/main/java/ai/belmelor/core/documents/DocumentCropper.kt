/*
 * Cuts a document out of a photo and straightens it. The constructor decodes the image bytes,
 * turns the bitmap upright from its EXIF rotation and records its size. basicCrop maps four
 * corners picked on a view into bitmap coordinates, pushes them outward, orders them, warps that
 * quad onto a rectangle and returns JPEG bytes. basicCrop recycles the source bitmap and clears
 * it, so one instance serves a single crop, and a second call throws IllegalStateException.
 */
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

class DocumentCropper(imageBytes: ByteArray) {

    /**
     * Nullable so that basicCrop can release the bitmap and a later call can detect it.
     */
    private var workingBitmap: Bitmap? = null
    /**
     * Size of the upright bitmap, read once in init and used for the view mapping and the
     * clamping.
     */
    private val width: Int
    private val height: Int

    init {
        val decodedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalArgumentException("Provided ByteArray could not be decoded into a Bitmap.")

        val inputStream = ByteArrayInputStream(imageBytes)
        val exif = ExifInterface(inputStream)

        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        val matrix = Matrix()

        // Only the three rotation tags change the matrix. A missing tag, normal orientation, or
        // any flip or transpose value leaves it identity, so the decoded bitmap is used as it is.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }

        workingBitmap = if (matrix.isIdentity) {
            decodedBitmap
        } else {
            val rotatedBitmap = Bitmap.createBitmap(
                decodedBitmap,
                0,
                0,
                decodedBitmap.width,
                decodedBitmap.height,
                matrix,
                true
            )

            // createBitmap can return the source object itself, and recycling it then would
            // destroy the result.
            if (rotatedBitmap != decodedBitmap) {
                decodedBitmap.recycle()
            }

            rotatedBitmap
        }

        width = workingBitmap!!.width
        height = workingBitmap!!.height
    }

    fun basicCrop(
        uiCorners: List<Point2>,
        viewWidth: Float,
        viewHeight: Float,
        paddingPercent: Float = 0.12f // Padding as a fraction of the distance from the quad center
    ): ByteArray {
        val bitmapToProcess = workingBitmap ?: throw IllegalStateException("Source image has already been released.")

        // 1. Map UI points back to Bitmap coordinates
        val imageRatio = width.toFloat() / height
        val viewRatio = viewWidth / viewHeight

        val scale: Float
        val xOffset: Float
        val yOffset: Float

        // Undoes a fill-and-center scaling. The image is scaled until it covers the view, and the
        // overflow on one axis is split evenly. For example, a 1000x2000 image in a 500x500 view
        // gives scale 0.5 and yOffset (1000-500)/2 = 250, so UI point (250, 0) maps to (500, 500).
        if (viewRatio < imageRatio) {
            scale = viewHeight / height
            xOffset = (width * scale - viewWidth) / 2f
            yOffset = 0f
        } else {
            scale = viewWidth / width
            xOffset = 0f
            yOffset = (height * scale - viewHeight) / 2f
        }

        val imgCorners = uiCorners.map { uiPoint ->
            Point2(
                (uiPoint.x + xOffset) / scale,
                (uiPoint.y + yOffset) / scale
            )
        }

        // 2. Apply Padding: Expand points from the center of the quad
        val centerX = imgCorners.map { it.x }.sum() / 4
        val centerY = imgCorners.map { it.y }.sum() / 4

        val paddedCorners = imgCorners.map { point ->
            val dx = point.x - centerX
            val dy = point.y - centerY

            // Move point away from centroid based on padding factor
            val newX = centerX + (dx * (1 + paddingPercent))
            val newY = centerY + (dy * (1 + paddingPercent))

            // Clamp to image boundaries so we don't try to read pixels that don't exist
            Point2(
                newX.coerceIn(0f, width.toFloat()),
                newY.coerceIn(0f, height.toFloat())
            )
        }

        // The order is top-left, top-right, bottom-right, bottom-left, matching the order of the
        // dst rectangle below.
        val orderedPoints = sortQuadPointsRobust(paddedCorners)

        // 3. Calculate Dimensions based on the PADDED points so the whole crop is visible
        val widthTop = hypot(
            (orderedPoints[1].x - orderedPoints[0].x).toDouble(),
            (orderedPoints[1].y - orderedPoints[0].y).toDouble()
        ).toFloat()

        val widthBottom = hypot(
            (orderedPoints[2].x - orderedPoints[3].x).toDouble(),
            (orderedPoints[2].y - orderedPoints[3].y).toDouble()
        ).toFloat()

        // Each output side takes the longer of its two opposite edges, so a tilted quad is not
        // squashed. toInt truncates.
        val maxWidth = maxOf(widthTop, widthBottom).toInt()

        val heightRight = hypot(
            (orderedPoints[2].x - orderedPoints[1].x).toDouble(),
            (orderedPoints[2].y - orderedPoints[1].y).toDouble()
        ).toFloat()

        val heightLeft = hypot(
            (orderedPoints[3].x - orderedPoints[0].x).toDouble(),
            (orderedPoints[3].y - orderedPoints[0].y).toDouble()
        ).toFloat()

        val maxHeight = maxOf(heightRight, heightLeft).toInt()

        // A minimum of 4 px keeps createBitmap valid when the padded quad collapses to a line or a
        // point.
        val safeWidth = maxOf(4, maxWidth)
        val safeHeight = maxOf(4, maxHeight)

        val src = floatArrayOf(
            orderedPoints[0].x, orderedPoints[0].y,
            orderedPoints[1].x, orderedPoints[1].y,
            orderedPoints[2].x, orderedPoints[2].y,
            orderedPoints[3].x, orderedPoints[3].y
        )

        val dst = floatArrayOf(
            0f, 0f,
            safeWidth.toFloat(), 0f,
            safeWidth.toFloat(), safeHeight.toFloat(),
            0f, safeHeight.toFloat()
        )

        val outputBitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outputBitmap)
        val matrix = Matrix()

        // With four point pairs, setPolyToPoly builds a perspective transform. Drawing the whole
        // source through it leaves only the quad inside the output bounds.
        matrix.setPolyToPoly(src, 0, dst, 0, 4)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.concat(matrix)
        canvas.drawBitmap(bitmapToProcess, 0f, 0f, paint)

        val outputStream = ByteArrayOutputStream()
        outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        val resultBytes = outputStream.toByteArray()

        outputBitmap.recycle()

        // Freeing the source here is what makes the instance single-use.
        bitmapToProcess.recycle()
        workingBitmap = null
        return resultBytes
    }

    private fun sortQuadPointsRobust(points: List<Point2>): List<Point2> {
        require(points.size == 4) { "Perspective transformation requires exactly 4 points." }

        // The corner with the smallest x+y is treated as top-left and the largest as bottom-right.
        // The other two are split by x-y. Points equal to tl or br are all filtered out, and if
        // none remain, the !! on the next line throws.
        val tl = points.minByOrNull { it.x + it.y }!!
        val br = points.maxByOrNull { it.x + it.y }!!
        val remaining = points.filter { it != tl && it != br }
        val tr = remaining.maxByOrNull { it.x - it.y }!!
        val bl = remaining.minByOrNull { it.x - it.y }!!

        return listOf(tl, tr, br, bl)
    }
}
