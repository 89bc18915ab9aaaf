// Stand-in for ML Kit's barcode scanner, whose model (a Play-services module) cannot run here: a Robolectric shadow handing on to ZXing.
package ai.belmelor.stubs.mlkit

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * BarcodeScanning.getClient gives a scanner that decodes NV21 and bitmap input images with ZXing.
 * Tests use it with `@Config(shadows = [ShadowBarcodeScanning::class, ShadowInputImage::class])`.
 */
@Implements(value = BarcodeScanning::class, isInAndroidSdk = false)
class ShadowBarcodeScanning {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(): BarcodeScanner = ZxingBarcodeScanner()

        @JvmStatic
        @Implementation
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner()
    }
}

/**
 * InputImage's factories without ML Kit's usage logging, which needs the ML Kit runtime (started by
 * its content provider and Firebase components on a device).
 */
@Implements(value = InputImage::class, isInAndroidSdk = false)
class ShadowInputImage {
    companion object {
        @JvmStatic
        @Implementation
        fun fromByteArray(byteArray: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int): InputImage =
            ReflectionHelpers.callConstructor(
                InputImage::class.java,
                ClassParameter.from(ByteBuffer::class.java, ByteBuffer.wrap(byteArray)),
                ClassParameter.from(Int::class.javaPrimitiveType, width),
                ClassParameter.from(Int::class.javaPrimitiveType, height),
                ClassParameter.from(Int::class.javaPrimitiveType, rotationDegrees),
                ClassParameter.from(Int::class.javaPrimitiveType, format),
            )

        @JvmStatic
        @Implementation
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            ReflectionHelpers.callConstructor(
                InputImage::class.java,
                ClassParameter.from(Bitmap::class.java, bitmap),
                ClassParameter.from(Int::class.javaPrimitiveType, rotationDegrees),
            )
    }
}

/** ML Kit's BarcodeScanner over ZXing; all formats are tried, results come as ML Kit barcodes. */
class ZxingBarcodeScanner : BarcodeScanner {
    private val reader = GenericMultipleBarcodeReader(MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.TRY_HARDER to true))
    })

    override fun process(image: InputImage): Task<List<Barcode>> {
        Thread.sleep(latencyMs)
        val source = image.byteBuffer?.let { buffer ->
            val bytes = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
            PlanarYUVLuminanceSource(bytes, image.width, image.height, 0, 0, image.width, image.height, false)
        } ?: image.bitmapInternal!!.let { bitmap ->
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        }
        val results = try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source))).toList()
        } catch (e: NotFoundException) {
            emptyList()
        }
        return Tasks.forResult(results.map { Barcode(ZxingBarcode(it)) })
    }

    override fun process(image: MlImage): Task<List<Barcode>> = unsupported()
    override fun process(bitmap: Bitmap, rotationDegrees: Int) = process(InputImage.fromBitmap(bitmap, rotationDegrees))
    override fun process(image: Image, rotationDegrees: Int): Task<List<Barcode>> = unsupported()
    override fun process(image: Image, rotationDegrees: Int, matrix: Matrix): Task<List<Barcode>> = unsupported()
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int) =
        process(InputImage.fromByteBuffer(buffer, width, height, rotationDegrees, format))
    override fun getDetectorType() = Detector.TYPE_BARCODE_SCANNING
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun close() {}

    private fun unsupported(): Task<List<Barcode>> = Tasks.forException(UnsupportedOperationException("input type not handled by the ZXing stand-in"))

    companion object {
        /**
         * How long each scan takes (0 = at once). The SDK's scanner keeps a frame's camera image as a JPG only when the
         * frame's processing (ML Kit scan, then YOLO detection) outlasts the next depth frame, 330 ms on
         * (ARCoreScanner.processFrameDataAsync), as it can on a phone; here ZXing is quick and YOLO has no model, so a
         * test that needs the scan's images sets this to that phone-like processing time.
         */
        @Volatile var latencyMs = 0L
    }
}

/** One ZXing result as ML Kit's barcode source: value, format and the box round its points. */
private class ZxingBarcode(private val result: Result) : BarcodeSource {
    override fun getFormat() = when (result.barcodeFormat) {
        BarcodeFormat.CODE_128 -> Barcode.FORMAT_CODE_128
        BarcodeFormat.CODE_39 -> Barcode.FORMAT_CODE_39
        BarcodeFormat.CODE_93 -> Barcode.FORMAT_CODE_93
        BarcodeFormat.CODABAR -> Barcode.FORMAT_CODABAR
        BarcodeFormat.DATA_MATRIX -> Barcode.FORMAT_DATA_MATRIX
        BarcodeFormat.EAN_13 -> Barcode.FORMAT_EAN_13
        BarcodeFormat.EAN_8 -> Barcode.FORMAT_EAN_8
        BarcodeFormat.ITF -> Barcode.FORMAT_ITF
        BarcodeFormat.QR_CODE -> Barcode.FORMAT_QR_CODE
        BarcodeFormat.UPC_A -> Barcode.FORMAT_UPC_A
        BarcodeFormat.UPC_E -> Barcode.FORMAT_UPC_E
        BarcodeFormat.PDF_417 -> Barcode.FORMAT_PDF417
        BarcodeFormat.AZTEC -> Barcode.FORMAT_AZTEC
        else -> Barcode.FORMAT_UNKNOWN
    }
    override fun getValueType() = Barcode.TYPE_TEXT
    override fun getRawValue(): String = result.text
    override fun getDisplayValue(): String = result.text
    override fun getRawBytes(): ByteArray? = result.rawBytes
    override fun getCornerPoints(): Array<Point> = result.resultPoints.orEmpty().map { Point(it.x.toInt(), it.y.toInt()) }.toTypedArray()
    override fun getBoundingBox(): Rect? = cornerPoints.takeIf { it.isNotEmpty() }?.let { points ->
        // 1D codes give points along one line; the box is made at least 10 px high.
        val top = points.minOf { it.y }
        val bottom = maxOf(points.maxOf { it.y }, top + 10)
        Rect(points.minOf { it.x }, top, points.maxOf { it.x }, bottom)
    }
    override fun getCalendarEvent() = null
    override fun getContactInfo() = null
    override fun getDriverLicense() = null
    override fun getEmail() = null
    override fun getGeoPoint() = null
    override fun getPhone() = null
    override fun getSms() = null
    override fun getUrl() = null
    override fun getWifi() = null
}
