package ai.belmelor.core.scanning.yolo

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.images.YuvData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.tflite.client.TfLiteInitializationOptions
import com.google.android.gms.tflite.gpu.support.TfLiteGpu
import com.google.android.gms.tflite.java.TfLite
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.gpu.GpuDelegateFactory

/**
 * YoloDetector: On-Device Object Detection Pipeline
 *
 * A TensorFlow Lite-based YOLO object detection pipeline (Play Services runtime, optional GPU delegate):
 * 1. **ImageProcessing**: Converting camera YUV planes or an ARGB bitmap → FLOAT32 input ByteBuffer
 * 2. **Model Inference**: Running the TFLite YOLO model (FLOAT32 or FLOAT16 tensors)
 * 3. **Post-Processing**: Decoding predictions into bounding box detections
 *
 * ## Architecture Overview
 * ```
 * YuvData                          Bitmap
 *    ↓                                ↓
 * ImageProcessing.yuvToYolo()      rotate + scale to inputSize×inputSize, getPixels()
 *    ↓                                ↓
 *    ↓                             ImageProcessing.argb2yolo()
 *    ↓                                ↓
 * ByteBuffer [1, inputSize, inputSize, 3] or [1, 3, inputSize, inputSize] (Float32, packed to Float16 if needed)
 *         ↓
 * InterpreterApi.runForMultipleInputsOutputs()
 *         ↓
 * Raw Model Output [1, N, 6] or [1, 4 + numClasses, anchors]
 *         ↓
 * decodeOutput() → List<Detection> in model-space coordinates
 *         ↓
 * scaleBackToBitmap() → source-space coordinates
 *         ↓
 * nonMaxSuppression() → Filtered Detections
 * ```
 *
 * ## Model Compatibility
 * - End2end models: output [1, N, 6], each row [x1, y1, x2, y2, confidence, class_id]
 * - Raw models: output [1, 4 + numClasses, anchors], channels [cx, cy, w, h, class scores...]
 * - Box coordinates that are all ≤ 1.5 are treated as normalized and scaled to inputSize
 *
 * ## Model Input/Output Specifications
 *
 * **Coordinate Spaces:**
 * 1. **Model-Space**: Coordinates in square model input (0 to inputSize pixels)
 * 2. **Source-Space**: Coordinates in original camera frame (source dimensions, swapped for 90/270 rotation)
 *
 * **Preprocessing Pipeline:**
 * YUV frame or Bitmap → rotated and resized to model inputSize x model inputSize → Float32 (packed to Float16 for FLOAT16 models)
 *
 * **Output Post-Processing:**
 * Raw Output Array → Decoded Detections (model-space) → Scaling back to source-space
 *
 * @param context Android context; its application context is used for TFLite init and debug frame storage
 * @param modelFile File path to .tflite model (e.g., from external storage)
 *
 * @see ImageProcessing For image conversion details
 */

class YoloDetector(context: Context, modelFile: File) {
    private val TAG = "YoloDetector"
    private val PERF_TAG = "YoloPerf"   // dedicated tag — filter with: adb logcat -s YoloPerf:D
    private val appContext = context.applicationContext

    // ===== Core components =====
    private val interpreter: InterpreterApi            // TFLite interpreter for model inference
    private var isGpuActive = false                    // true only if GPU delegate attached successfully
    private val labels: List<String> = listOf("Handling Unit")  // Class labels for detected objects
    private val inputSize: Int                         // Model input square size (from input tensor shape)
    private val inputIsNchw: Boolean                   // True when model expects [1, 3, H, W]
    private val imageProcessing = ImageProcessing()

    // Periodic debug-frame save (see maybeSaveDebugFrames): at most every 2s writes
    // input / model-space / result JPEGs side by side.
    private var lastDebugSaveMs: Long = 0L
    private var stagingInputBuffer: ByteBuffer? = null  // reusable FLOAT32 staging buffer for imageProcessing writes
    private var inputBuffer: ByteBuffer? = null         // reusable FLOAT16 input buffer (only when dtype=FLOAT16)
    private var outputBuffer: ByteBuffer? = null
    private var intValues: IntArray? = null
    private var modelInputBitmap: Bitmap? = null
    private var inputDtype: String = "FLOAT32"         // set in init{}, read by detect()
    private var outputDtype: String = "FLOAT32"        // set in init{}, read by decodeOutput() via readOutputValue()

    init {
        val modelBuffer = loadModelFile(modelFile)

        // Try enabling GPU support via Play Services (does not bundle - references system GPU delegate)
        val gpuAvailable: Boolean = try {
            val gpuAvailableTask = TfLiteGpu.isGpuDelegateAvailable(appContext)
            Tasks.await(gpuAvailableTask)
        } catch (e: Exception) {
            Log.w(TAG, "GPU delegate availability check failed", e)
            false
        }

        val initOptions = TfLiteInitializationOptions.builder()
            .setEnableGpuDelegateSupport(gpuAvailable)
            .build()
        // Tasks.await throws when called on the main thread, so the constructor must run off it.
        // Unlike the availability check above, a failure here propagates out of the constructor.
        Tasks.await(TfLite.initialize(appContext, initOptions))

        // Interpreter options — GPU delegate references Play Services system runtime (not bundled)
        val options = InterpreterApi.Options()
        // FROM_SYSTEM_ONLY uses the Play Services runtime, which TfLite.initialize above must have
        // finished loading before InterpreterApi.create runs.
        options.runtime = InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY
        options.setNumThreads(4)
        if (gpuAvailable) {
            try {
                @Suppress("DEPRECATION")
                options.addDelegateFactory(GpuDelegateFactory())
                // This only records that the factory was added to the options, and it is what the
                // log lines report as the delegate.
                isGpuActive = true
                Log.d(TAG, "Attached Play Services GPU DelegateFactory successfully")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to attach GPU DelegateFactory, falling back to CPU", e)
            }
        }

        interpreter = InterpreterApi.create(modelBuffer, options)

        // Read model properties from the input tensor
        val inputTensor = interpreter.getInputTensor(0)
        val inputShape = inputTensor.shape()
        inputDtype = inputTensor.dataType().name
        Log.d(TAG, "Input shape: ${inputShape.contentToString()}")
        Log.d(TAG, "Input dtype: $inputDtype")

        inputIsNchw = inputShape.size == 4 && inputShape[1] == 3
        // A square input is assumed. NHWC [1, 640, 640, 3] gives 640 from dim 1, NCHW [1, 3, 640,
        // 640] gives 640 from dim 2, and a shape without four dimensions falls back to 640.
        inputSize = when {
            inputIsNchw -> inputShape[2]
            inputShape.size == 4 && inputShape[1] > 3 -> inputShape[1] // NHWC
            inputShape.size == 4 && inputShape[3] <= 3 -> inputShape[1]
            inputShape.size == 4 -> inputShape[2]
            else -> 640
        }
        Log.d(TAG, "Output tensor count: ${interpreter.outputTensorCount}")
        for (i in 0 until interpreter.outputTensorCount) {
            val outTensor = interpreter.getOutputTensor(i)
            Log.d(TAG, "Output[$i] shape: ${outTensor.shape().contentToString()}")
            Log.d(TAG, "Output[$i] dtype: ${outTensor.dataType().name}")
            // Only output 0 is ever read, so its dtype alone decides how readOutputValue decodes
            // elements.
            if (i == 0) outputDtype = outTensor.dataType().name
        }

        Log.d(TAG, "YoloDetector ready: inputSize=$inputSize layout=${if (inputIsNchw) "NCHW" else "NHWC"} delegate=${if (isGpuActive) "GPU" else "CPU"} numClasses=${labels.size}")
    }

    /**
     * FLOAT16 takes 2 bytes, and every other dtype name is sized as 4.
     */
    private fun bytesPerElement(dtypeName: String) = when (dtypeName) {
        "FLOAT16" -> 2
        else      -> 4   // FLOAT32
    }

    // ===== FLOAT16 conversion helpers (none of these need android.util.Half) =====

    private fun floatToHalfBits(f: Float): Short {
        val fbits = f.toBits()
        val sign     = (fbits ushr 31) and 0x1
        val exponent = (fbits ushr 23) and 0xFF
        val mantissa = fbits and 0x7FFFFF
        // Exponent 0xFF means Inf or NaN in float32. Inf maps to half Inf (0x7C00) with its sign
        // kept, and any NaN maps to 0x7E00.
        if (exponent == 0xFF) {
            return if (mantissa == 0) ((sign shl 15) or 0x7C00).toShort()
                   else ((sign shl 15) or 0x7E00).toShort()
        }
        // The float32 exponent bias is 127 and the half bias is 15, so subtracting 112 rebiases
        // the exponent. A result at or below zero becomes a signed zero, so half subnormals are
        // never produced.
        val exp = (exponent - 112).coerceIn(-24, 15)
        // Only the top 10 of the 23 mantissa bits are kept. They are truncated, not rounded.
        return if (exp <= 0) (sign shl 15).toShort()
        else ((sign shl 15) or (exp shl 10) or (mantissa ushr 13)).toShort()
    }

    private fun convertF32ToF16(srcBuf: ByteBuffer, dstBuf: ByteBuffer? = null): ByteBuffer {
        // The element count comes from the source capacity, so dstBuf must hold at least half as
        // many bytes as srcBuf. For inputSize 640 that is 4,915,200 bytes in and 2,457,600 out.
        val f32Count = srcBuf.capacity() / 4
        val outBuf = dstBuf ?: ByteBuffer.allocateDirect(f32Count * 2).order(ByteOrder.nativeOrder())
        srcBuf.rewind(); outBuf.rewind()
        repeat(f32Count) { outBuf.putShort(floatToHalfBits(srcBuf.float)) }
        outBuf.rewind()
        return outBuf
    }

    private fun halfBitsToFloat(halfBits: Short): Float {
        // toInt sign-extends negative shorts, but every field below is masked, so the extra high
        // bits never reach the result.
        val h = halfBits.toInt()
        val sign = (h ushr 15) and 0x1
        val exponent = (h ushr 10) and 0x1F
        val mantissa = h and 0x3FF
        // A zero half exponent means zero or a subnormal, whose value is mantissa/1024 × 2^-14;
        // for example, mantissa 512 gives 2^-15.
        if (exponent == 0) {
            if (mantissa == 0) return if (sign == 0) 0f else -0f
            return Math.pow(2.0, -14.0).toFloat() * (mantissa / 1024f) * if (sign == 0) 1f else -1f
        }
        if (exponent == 0x1F) {
            return if (mantissa == 0) { if (sign == 0) Float.POSITIVE_INFINITY else Float.NEGATIVE_INFINITY }
                   else Float.NaN
        }
        // 2^(exponent - 15); the exponent may be negative for values below 1
        val f = (1 + mantissa / 1024f) * Math.scalb(1f, exponent - 15)
        return if (sign == 0) f else -f
    }

    /**
     * Each read advances the position by 2 or 4 bytes, so callers must read elements strictly in
     * tensor order, starting from position 0.
     */
    private fun readOutputValue(buf: ByteBuffer): Float =
        if (outputDtype == "FLOAT16") halfBitsToFloat(buf.short) else buf.float

    /**
     * Detects objects in a camera YUV frame using direct YUV→model input conversion.
     *
     * @param yuvData Pre-converted YUV planes from the camera frame
     * @param confidenceThreshold Minimum confidence score (0-1, default 0.25)
     * @param iouThreshold IoU threshold for NMS (0-1, default 0.45)
     * @param rotateCwDegrees Image rotation from the sensor in degrees clockwise (0, 90, 180, 270)
     * @return List of final detections in source-frame pixel coordinates
     */
    suspend fun detect(
        yuvData: YuvData,
        confidenceThreshold: Float = 0.25f,
        iouThreshold: Float = 0.45f,
        rotateCwDegrees: Int = 0,
    ): List<Detection> = withContext(Dispatchers.Default) {
        try {
            val t0 = System.nanoTime()

            // This maps any integer into 0..359 so the 90/270 checks below match; for example, -90
            // becomes 270 and 450 becomes 90.
            val rotationCwDeg = ((rotateCwDegrees % 360) + 360) % 360
            // At 90 or 270 the upright image is the frame turned sideways, so its width is the
            // frame height. A 1920x1080 frame at 90 gives a 1080x1920 source space.
            val sourceWidth = if (rotationCwDeg == 90 || rotationCwDeg == 270) yuvData.height else yuvData.width
            val sourceHeight = if (rotationCwDeg == 90 || rotationCwDeg == 270) yuvData.width else yuvData.height
            // Each axis is stretched independently to the square input, so aspect ratio is not
            // kept and the two factors differ: 640/1080 ≈ 0.593 and 640/1920 ≈ 0.333 in the
            // example above.
            val scaleX = inputSize.toFloat() / sourceWidth
            val scaleY = inputSize.toFloat() / sourceHeight

            // The staging buffer is shared with the bitmap path. Its size depends only on
            // inputSize, which never changes after init, so one allocation fits both; 640 gives
            // 640×640×3×4 = 4,915,200 bytes.
            val stagingBuf = stagingInputBuffer ?: run {
                val expectedSize = 1 * inputSize * inputSize * 3 * bytesPerElement("FLOAT32")
                ByteBuffer.allocateDirect(expectedSize).order(ByteOrder.nativeOrder())
                    .also { stagingInputBuffer = it }
            }
            stagingBuf.rewind()
            imageProcessing.yuvToYolo(
                yBuffer = yuvData.yBuffer,
                uBuffer = yuvData.uBuffer,
                vBuffer = yuvData.vBuffer,
                srcWidth = yuvData.width,
                srcHeight = yuvData.height,
                yRowStride = yuvData.yRowStride,
                uvPixelStride = yuvData.uvPixelStride,
                uvRowStride = yuvData.uvRowStride,
                rotateCwDegrees = rotateCwDegrees,
                outputSize = inputSize,
                dest = stagingBuf,
                nchw = inputIsNchw,
            )
            // The writer advances the position, so rewinding lets the FLOAT32 path hand the buffer
            // to the interpreter from element 0.
            stagingBuf.rewind()
            val tYuvToInput = System.nanoTime()

            val inBuf = if (inputDtype == "FLOAT16") {
                // This is allocated once at half the staging size, exactly the room
                // convertF32ToF16 needs at two bytes per float.
                if (inputBuffer == null) {
                    inputBuffer = ByteBuffer.allocateDirect(stagingBuf.capacity() / 2)
                        .order(ByteOrder.nativeOrder())
                }
                convertF32ToF16(stagingBuf, inputBuffer)
            } else {
                stagingBuf
            }
            val tConvert = System.nanoTime()

            val outputTensor = interpreter.getOutputTensor(0)
            val outputShape = outputTensor.shape()
            val outputElemBytes = bytesPerElement(outputDtype)
            // The buffer is sized once from output 0's shape. [1, 5, 8400] in FLOAT32 needs 42,000
            // × 4 = 168,000 bytes, and [1, 300, 6] needs 7,200.
            val outBuf = outputBuffer ?: run {
                ByteBuffer.allocateDirect(outputElemBytes * getElementCount(outputShape))
                    .order(ByteOrder.nativeOrder())
                    .also { outputBuffer = it }
            }
            // decodeOutput rewinds again before reading, so parsing starts at element 0 wherever
            // the interpreter leaves the position.
            outBuf.rewind()
            interpreter.runForMultipleInputsOutputs(arrayOf<Any>(inBuf), mapOf(0 to outBuf))
            val tInfer = System.nanoTime()

            // Decoding yields model-space boxes and scaling maps them to source space. NMS runs
            // last so that IoU is measured in the same space as the returned boxes.
            val detections = decodeOutput(outBuf, confidenceThreshold)
            val mappedDetections = detections.map { detection ->
                detection.copy(boundingBox = scaleBackToBitmap(detection.boundingBox, scaleX, scaleY, sourceWidth, sourceHeight))
            }
            val finalDetections = nonMaxSuppression(mappedDetections, iouThreshold)
            val tPost = System.nanoTime()

            val pYuvToInput = nsToMs(tYuvToInput - t0)
            val pConvert = nsToMs(tConvert - tYuvToInput)
            val pInfer = nsToMs(tInfer - tConvert)
            val pPost = nsToMs(tPost - tInfer)
            // The stage intervals are contiguous, so their sum equals tPost - t0.
            val pTotal = pYuvToInput + pConvert + pInfer + pPost

            val stages = mutableListOf<Pair<String, Float>>(
                "yuvToInput" to pYuvToInput,
                "infer" to pInfer,
                "post" to pPost,
            )
            // The convert stage is reported only when it took measurable time, which means the
            // FLOAT16 path. Index 1 places it between yuvToInput and infer.
            if (pConvert > 0.01f) {
                stages.add(1, "convert" to pConvert)
            }
            val bottleneck = maxByMs(*stages.toTypedArray())

            val breakdown = if (pConvert > 0.01f) {
                "yuvToInput=${fmt(pYuvToInput)} convert=${fmt(pConvert)} infer=${fmt(pInfer)} post=${fmt(pPost)}"
            } else {
                "yuvToInput=${fmt(pYuvToInput)} infer=${fmt(pInfer)} post=${fmt(pPost)}"
            }
            Log.d(
                PERF_TAG,
                "model $breakdown total=${fmt(pTotal)} bottleneck=$bottleneck " +
                    "boxes=${finalDetections.size} delegate=${if (isGpuActive) "GPU" else "CPU"} " +
                    "dtype=$inputDtype→$outputDtype in=${yuvData.width}x${yuvData.height} rot=$rotationCwDeg " +
                    "out=${sourceWidth}x${sourceHeight} model=${inputSize}x${inputSize}",
            )
            finalDetections
        } catch (e: Exception) {
            Log.e(TAG, "Error in detect(yuvData): ${e.message}", e)
            // Any failure yields an empty list, the same result as a frame with no detections;
            // only the error log tells them apart.
            emptyList()
        }
    }

    /**
     * Detects objects in a Bitmap image.
     *
     * **Processing Pipeline:**
     * 1. Rotate and resize to model input size (scaleX, scaleY calculated)
     * 2. Get RGB pixel array from the model-sized bitmap
     * 3. Convert ARGB to YOLO float32 input format
     * 4. Run model inference
     * 5. Decode raw output into Detection objects (model-space coordinates)
     * 6. Scale coordinates back to source-space using calculated scale factors
     * 7. Apply NMS to filter overlapping boxes
     *
     * **Threading:** Runs on Kotlin coroutines (Dispatchers.Default)
     *
     * @param bitmap Source image; drawn into an ARGB_8888 model input bitmap internally
     * @param confidenceThreshold Minimum confidence score to keep detection (0-1)
     * @param iouThreshold IoU threshold for NMS algorithm (0-1)
     * @param rotateCwDegrees Image rotation in degrees clockwise (0, 90, 180, 270)
     * @return List of detections with bounding boxes in source-space coordinates
     */
    suspend fun detect(
        bitmap: Bitmap,
        confidenceThreshold: Float = 0.25f,
        iouThreshold: Float = 0.45f,
        rotateCwDegrees: Int = 0,
    ): List<Detection> = withContext(Dispatchers.Default) {
        try {
            val t0 = System.nanoTime()

            // ===== Stage 1: Resize to model input size =====
            // Calculate scale factors for reverse mapping from model-space to output space
            // scaleX = inputSize / outputWidth (how many model pixels per output pixel)
            // ===== Work out rotated logical output dimensions =====
            // When rotateCwDegrees is 90/270, swap width/height in the logical output
            // frame used for coordinate mapping in post-processing.
            val rotationCwDeg = ((rotateCwDegrees % 360) + 360) % 360
            val sourceWidth = if (rotationCwDeg == 90 || rotationCwDeg == 270) bitmap.height else bitmap.width
            val sourceHeight = if (rotationCwDeg == 90 || rotationCwDeg == 270) bitmap.width else bitmap.height
            val scaleX = inputSize.toFloat() / sourceWidth
            val scaleY = inputSize.toFloat() / sourceHeight

            // Reuse the model input bitmap to avoid a fresh allocation on every inference.
            // Drawing into the square inputSize x inputSize canvas with a single matrix
            // rotates and scales in one pass.
            val modelInput = modelInputBitmap ?: Bitmap.createBitmap(
                inputSize,
                inputSize,
                Bitmap.Config.ARGB_8888
            ).also { modelInputBitmap = it }
            val canvas = Canvas(modelInput)
            // The bitmap is reused across calls and drawBitmap with a null paint blends over
            // existing pixels. Clearing first keeps transparent source pixels from showing the
            // previous frame.
            canvas.drawColor(Color.BLACK)
            // Rotation is about the origin, so each case translates the result back into positive
            // coordinates before scaling. At 90, (x, y) maps to (-y, x), putting x in [-height,
            // 0], and adding height moves it to [0, height]. At 270, y lands in [-width, 0], and
            // at 180 both axes are negated.
            val matrix = Matrix().apply {
                when (rotationCwDeg) {
                    90 -> {
                        postRotate(90f)
                        postTranslate(bitmap.height.toFloat(), 0f)
                    }
                    180 -> {
                        postRotate(180f)
                        postTranslate(bitmap.width.toFloat(), bitmap.height.toFloat())
                    }
                    270 -> {
                        postRotate(270f)
                        postTranslate(0f, bitmap.width.toFloat())
                    }
                }
                // postScale is applied after rotation and translation, so the factors act on the
                // rotated size. A 1920x1080 bitmap at 90 becomes 1080x1920 and then scales by
                // 640/1080 and 640/1920.
                postScale(scaleX, scaleY)
            }
            canvas.drawBitmap(bitmap, matrix, null)
            val tResize = System.nanoTime()

            // ===== Stage 2: Extract pixels and convert to model format =====
            // Get RGB pixel data from model-sized bitmap
            val pixels = intValues ?: IntArray(inputSize * inputSize).also { intValues = it }
            // getPixels fills row-major ARGB ints with stride inputSize, which is the layout
            // argb2yolo reads.
            modelInput.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
            val tGetPixels = System.nanoTime()

            // Reuse the float32 staging buffer (same role as the YUV path) to avoid allocating
            // a fresh ByteBuffer on every inference.
            val stagingBuf = stagingInputBuffer ?: run {
                val expectedSize = 1 * inputSize * inputSize * 3 * bytesPerElement("FLOAT32")
                ByteBuffer.allocateDirect(expectedSize).order(ByteOrder.nativeOrder())
                    .also { stagingInputBuffer = it }
            }
            stagingBuf.rewind()
            imageProcessing.argb2yolo(pixels, stagingBuf, inputSize, inputSize, nchw = inputIsNchw)
            stagingBuf.rewind()
            val tArgb = System.nanoTime()

            // Pack FLOAT32 → FLOAT16 when the model input is FLOAT16
            val inBuf = if (inputDtype == "FLOAT16") {
                if (inputBuffer == null) {
                    inputBuffer = ByteBuffer.allocateDirect(stagingBuf.capacity() / 2)
                        .order(ByteOrder.nativeOrder())
                }
                convertF32ToF16(stagingBuf, inputBuffer)
            } else {
                stagingBuf   // FLOAT32 — pass directly, no copy
            }
            val tConvert = System.nanoTime()

            // ===== Stage 3: Prepare output buffer =====
            // Determine output tensor shape for preallocating buffer
            val outputTensor = interpreter.getOutputTensor(0)
            val outputShape = outputTensor.shape()

            // Use preallocated buffer or create once, then reuse
            val elemBytes = bytesPerElement(outputDtype)
            val outBuf = outputBuffer ?: run {
                ByteBuffer.allocateDirect(elemBytes * getElementCount(outputShape))
                    .order(ByteOrder.nativeOrder())
                    .also { outputBuffer = it }
            }
            outBuf.rewind()

            // ===== Stage 4: Run inference =====
            interpreter.runForMultipleInputsOutputs(arrayOf<Any>(inBuf), mapOf(0 to outBuf))
            val tInfer = System.nanoTime()

            // ===== Stage 5: Post-process - decode YOLO output and scale back =====
            // Decode raw model output, apply confidence filter
            val detections = decodeOutput(outBuf, confidenceThreshold)

            // Scale all detections back to source frame coordinate space
            val scaledDetections = detections.map { detection ->
                detection.copy(
                    boundingBox = scaleBackToBitmap(detection.boundingBox, scaleX, scaleY, sourceWidth, sourceHeight)
                )
            }

            // Remove overlapping detections using IoU-based NMS
            val finalDetections = nonMaxSuppression(scaledDetections, iouThreshold)
            val tPost = System.nanoTime()

            // ===== Single summary log line =====
            val pResize = nsToMs(tResize - t0)
            val pGetPixels = nsToMs(tGetPixels - tResize)
            val pArgb = nsToMs(tArgb - tGetPixels)
            val pConvert = nsToMs(tConvert - tArgb)
            val pInfer = nsToMs(tInfer - tConvert)
            val pPost = nsToMs(tPost - tInfer)
            val pTotal = pResize + pGetPixels + pArgb + pConvert + pInfer + pPost

            val stages = mutableListOf<Pair<String, Float>>(
                "resize" to pResize,
                "getPixels" to pGetPixels,
                "argb2yolo" to pArgb,
                "infer" to pInfer,
                "post" to pPost,
            )
            if (pConvert > 0.01f) {
                stages.add(4, "convert" to pConvert)
            }
            val bottleneck = maxByMs(*stages.toTypedArray())

            val breakdown = if (pConvert > 0.01f) {
                "resize=${fmt(pResize)} getPixels=${fmt(pGetPixels)} argb2yolo=${fmt(pArgb)} " +
                "convert=${fmt(pConvert)} infer=${fmt(pInfer)} post=${fmt(pPost)}"
            } else {
                "resize=${fmt(pResize)} getPixels=${fmt(pGetPixels)} argb2yolo=${fmt(pArgb)} " +
                "infer=${fmt(pInfer)} post=${fmt(pPost)}"
            }
            Log.d(PERF_TAG,
                "model $breakdown total=${fmt(pTotal)} bottleneck=$bottleneck " +
                "boxes=${finalDetections.size} delegate=${if (isGpuActive) "GPU" else "CPU"} " +
                "dtype=$inputDtype→$outputDtype in=${bitmap.width}x${bitmap.height} rot=$rotationCwDeg " +
                "out=${sourceWidth}x${sourceHeight} model=${inputSize}x${inputSize}")

            // Only this path saves debug frames. It passes the pre-NMS model-space detections,
            // which share coordinates with the model-input bitmap, so every box above the
            // confidence threshold appears on the model image.
            maybeSaveDebugFrames(bitmap, modelInput, detections, finalDetections)

            finalDetections

        } catch (e: Exception) {
            Log.e(TAG, "Error in detect: ${e.message}", e)
            emptyList()
        }
    }
    private fun nsToMs(ns: Long): Float = ns / 1_000_000f
    private fun fmt(ms: Float): String = "%.1fms".format(ms)

    // Name of the stage with the largest duration, or "?" when there are none
    private fun maxByMs(vararg stages: Pair<String, Float>): String =
        stages.maxByOrNull { it.second }?.first ?: "?"

    /**
     * Saves at most one set of debug JPEGs per 2 seconds: the source bitmap as it came in,
     * the model-input bitmap (what actually gets fed to the model, including any rotation)
     * annotated with the model-space detections, and the source bitmap annotated with the
     * final post-NMS detections.
     */
    private fun maybeSaveDebugFrames(
        inputBitmap: Bitmap,
        modelInputBitmap: Bitmap,
        modelSpaceDetections: List<Detection>,
        finalDetections: List<Detection>,
    ) {
        val now = System.currentTimeMillis()
        if (now - lastDebugSaveMs < 2000) return
        // The timestamp is stored before writing, so a failed save still waits the full 2 s before
        // the next attempt.
        lastDebugSaveMs = now

        try {
            // getExternalFilesDir returns null when shared storage is unavailable, and internal
            // files storage is used then.
            val baseDir = appContext.getExternalFilesDir(null) ?: appContext.filesDir
            val debugDir = File(baseDir, "yolo_debug")
            if (!debugDir.exists() && !debugDir.mkdirs()) {
                Log.e(TAG, "Failed to create YOLO debug dir: ${debugDir.absolutePath}")
                return
            }

            // All three files share one millisecond timestamp so a set can be matched by name.
            val inputFile = File(debugDir, "${now}_input.jpg")
            val modelFile = File(debugDir, "${now}_model.jpg")
            val resultFile = File(debugDir, "${now}_result.jpg")

            saveJpeg(inputBitmap, inputFile)

            // modelInputBitmap is the cached, reused `modelInput` bitmap used by the inference
            // pipeline — detect() overwrites its pixels on every call, so it MUST NOT be drawn on
            // without copying first, or the annotations would corrupt the live model input.
            val modelAnnotated = modelInputBitmap.copy(Bitmap.Config.ARGB_8888, true)
            drawDetections(modelAnnotated, modelSpaceDetections)
            saveJpeg(modelAnnotated, modelFile)
            // recycle frees the copy's pixels immediately instead of waiting for garbage
            // collection. The cached model-input bitmap is never recycled here.
            modelAnnotated.recycle()

            val resultAnnotated = inputBitmap.copy(Bitmap.Config.ARGB_8888, true)
            drawDetections(resultAnnotated, finalDetections)
            saveJpeg(resultAnnotated, resultFile)
            resultAnnotated.recycle()

            Log.d(TAG, "Saved YOLO debug frames to ${debugDir.absolutePath} (${inputFile.name}, ${modelFile.name}, ${resultFile.name})")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save YOLO debug frames: ${e.message}", e)
        }
    }

    private fun drawDetections(bitmap: Bitmap, detections: List<Detection>) {
        val canvas = Canvas(bitmap)
        val boxPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }
        val textPaint = Paint().apply {
            color = Color.WHITE
            textSize = 28f
            isAntiAlias = true
        }
        val bgPaint = Paint().apply {
            color = Color.argb(180, 0, 160, 0)
            style = Paint.Style.FILL
        }

        for (detection in detections) {
            val box = detection.boundingBox
            canvas.drawRect(box.x, box.y, box.x + box.width, box.y + box.height, boxPaint)

            val label = "${detection.label} ${"%.2f".format(detection.confidence)}"
            val textWidth = textPaint.measureText(label)
            // The label strip is 32 px tall and sits 2 px above the box. It is clamped at 0 so a
            // box at the top edge still shows its label, drawn over the box instead.
            val textTop = (box.y - 34f).coerceAtLeast(0f)
            canvas.drawRect(box.x, textTop, box.x + textWidth + 8f, textTop + 32f, bgPaint)
            // Text is drawn at its baseline, so placing it 24 px below the strip top keeps 28 px
            // glyphs inside the strip.
            canvas.drawText(label, box.x + 4f, textTop + 24f, textPaint)
        }
    }

    private fun saveJpeg(bitmap: Bitmap, file: File) {
        // use closes the stream even if compress throws. Quality is 90 out of 100.
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        }
    }

    /**
     * Maps detection box coordinates back from model-space to source-frame coordinate space.
     *
     * **Algorithm:**
     * - Model-space coordinates are in range [0, inputSize], where inputSize = model input size
     * - Source frame has original dimensions sourceWidth × sourceHeight (from the camera frame,
     *   swapped when rotateCwDegrees is 90/270)
     * - scaleX = inputSize / sourceWidth tells us how many model pixels per source pixel
     *   in the X direction (mirrored in Y)
     * - To reverse the mapping: sourceX = modelX / scaleX and sourceY = modelY / scaleY
     *
     * @param box Bounding box in model-space coordinates (0-modelInputSize range, where model input is square)
     * @param scaleX Factor = modelInputSize / sourceFrameWidth (model pixels per source pixel in X direction)
     * @param scaleY Factor = modelInputSize / sourceFrameHeight (model pixels per source pixel in Y direction)
     * @param sourceWidth Width of source frame in original pixel space
     *   (camera frame width, or height when rotateCwDegrees is 90/270)
     * @param sourceHeight Height of source frame in original pixel space
     *   (camera frame height, or width when rotateCwDegrees is 90/270)
     * @return BoundingBox in source-frame coordinate space, clamped to [0, sourceWidth/Height]
     */
    private fun scaleBackToBitmap(
        box: Detection.BoundingBoxPx,
        scaleX: Float,
        scaleY: Float,
        sourceWidth: Int,
        sourceHeight: Int
    ): Detection.BoundingBoxPx {
        // Reverse the model-space to source-space mapping: divide by the scale factors
        val originalX = (box.x / scaleX).coerceIn(0f, sourceWidth.toFloat())
        // With inputSize 640 and a 1080x1920 source, scaleX ≈ 0.593 and scaleY ≈ 0.333, so model
        // point (320, 320) maps to (540, 960).
        val originalY = (box.y / scaleY).coerceIn(0f, sourceHeight.toFloat())

        // Right and bottom edges in source-space, so width/height follow from the clamped corners
        val originalRight = ((box.x + box.width) / scaleX).coerceIn(0f, sourceWidth.toFloat())
        val originalBottom = ((box.y + box.height) / scaleY).coerceIn(0f, sourceHeight.toFloat())

        // Width and height come from the clamped corners, so a box extending past the frame is cut
        // at the edge rather than shifted, and its size is never negative.
        return Detection.BoundingBoxPx(
            x = originalX,
            y = originalY,
            width = (originalRight - originalX).coerceAtLeast(0f),
            height = (originalBottom - originalY).coerceAtLeast(0f)
        )
    }

    /**
     * Decodes raw YOLO model output into Detection objects.
     *
     * Supports end-to-end output (1, N, 6) and standard YOLO output (1, channels, anchors) where
     * channels = 4 + num_classes (bbox: [cx, cy, w, h] + class scores)
     *
     * @param outputBuffer Raw model output
     * @param confidenceThreshold Minimum confidence to keep detection
     * @return List of Detection objects (in model-space coordinates)
     */
    private fun decodeOutput(
        outputBuffer: ByteBuffer,
        confidenceThreshold: Float
    ): List<Detection> {
        // Reading starts at element 0 regardless of the buffer's current position.
        outputBuffer.rewind()

        val outputTensor = interpreter.getOutputTensor(0)
        val shape = outputTensor.shape()

        // Shapes are tested in order, so any [1, N, 6] tensor is read as end2end even if it would
        // also match the raw layout.
        return when {
            // End-to-end export: [1, N, 6] rows of [x1, y1, x2, y2, conf, class]
            shape.size == 3 && shape[2] == 6 -> decodeEnd2EndOutput(
                outputBuffer,
                numDetections = shape[1],
                confidenceThreshold = confidenceThreshold
            )

            // Standard YOLO export: [1, 4 + num_classes, num_anchors]
            shape.size == 3 && shape[1] == 4 + labels.size -> decodeRawYoloOutput(
                outputBuffer,
                numChannels = shape[1],
                numAnchors = shape[2],
                confidenceThreshold = confidenceThreshold
            )

            else -> {
                // An unknown layout gives no detections rather than an exception, so detect()
                // returns an empty list without logging its own error.
                Log.e(TAG, "Unsupported YOLO output shape: ${shape.contentToString()}")
                emptyList()
            }
        }
    }

    /**
     * Decodes end-to-end model output where each detection is one row: [x1, y1, x2, y2, conf, class].
     */
    private fun decodeEnd2EndOutput(
        outputBuffer: ByteBuffer,
        numDetections: Int,
        confidenceThreshold: Float
    ): List<Detection> {
        val detections = mutableListOf<Detection>()

        // All six values of a row are read before any check, so a skipped row still leaves the
        // buffer aligned on the next one.
        repeat(numDetections) {
            val x1 = readOutputValue(outputBuffer)
            val y1 = readOutputValue(outputBuffer)
            val x2 = readOutputValue(outputBuffer)
            val y2 = readOutputValue(outputBuffer)
            val confidence = readOutputValue(outputBuffer)
            // toInt truncates toward zero, so a class value of 0.9 reads as 0, and so does -0.5.
            val classId = readOutputValue(outputBuffer).toInt()

            // A row is kept only when its confidence is strictly above the threshold.
            if (confidence <= confidenceThreshold) return@repeat
            if (classId < 0) return@repeat

            // A non-negative id with no label, such as 3 when there is one label, is kept with the
            // label "Unknown".
            val className = labels.getOrElse(classId) { "Unknown" }
            val scaledBox = xyxyToBoundingBox(x1, y1, x2, y2)

            detections.add(
                Detection(
                    classId = classId,
                    label = className,
                    confidence = confidence,
                    boundingBox = scaledBox
                )
            )
        }

        return detections
    }

    /**
     * Decodes raw YOLO output where channels = 4 + num_classes.
     */
    private fun decodeRawYoloOutput(
        outputBuffer: ByteBuffer,
        numChannels: Int,
        numAnchors: Int,
        confidenceThreshold: Float
    ): List<Detection> {
        val detections = mutableListOf<Detection>()

        // Read output into [channel][anchor]
        val output = Array(numChannels) { FloatArray(numAnchors) }
        // The tensor is channel-major, with all anchors of channel 0 first, so channel must stay
        // the outer loop to match the buffer order.
        for (channel in 0 until numChannels) {
            for (anchor in 0 until numAnchors) {
                output[channel][anchor] = readOutputValue(outputBuffer)
            }
        }

        val numClasses = labels.size
        for (i in 0 until numAnchors) {
            var bestClass = -1
            // Starting below every finite score means any real score replaces it, and bestClass
            // stays -1 only when there are no classes. Only the highest-scoring class is kept per
            // anchor.
            var bestConf = -Float.MAX_VALUE

            for (classIdx in 0 until numClasses) {
                val conf = output[classIdx + 4][i]
                if (conf > bestConf) {
                    bestConf = conf
                    bestClass = classIdx
                }
            }

            if (bestConf <= confidenceThreshold) continue
            if (bestClass < 0) continue

            val cx = output[0][i]
            val cy = output[1][i]
            val w = output[2][i]
            val h = output[3][i]

            // If all four values are ≤ 1.5 they are taken as normalized and scaled by inputSize.
            // At 640, cx 0.5 and w 0.2 give x 256 and width 128.
            val maxCoord = maxOf(cx, cy, w, h)
            val scale = if (maxCoord <= 1.5f) inputSize.toFloat() else 1f

            // Each field is clamped on its own, so x + width can exceed inputSize here;
            // scaleBackToBitmap clamps the right and bottom edges later.
            val box = Detection.BoundingBoxPx(
                x = (cx * scale - w * scale / 2f).coerceIn(0f, inputSize.toFloat()),
                y = (cy * scale - h * scale / 2f).coerceIn(0f, inputSize.toFloat()),
                width = (w * scale).coerceIn(0f, inputSize.toFloat()),
                height = (h * scale).coerceIn(0f, inputSize.toFloat()),
            )

            detections.add(
                Detection(
                    classId = bestClass,
                    label = labels.getOrElse(bestClass) { "Unknown" },
                    confidence = bestConf,
                    boundingBox = box
                )
            )
        }

        return detections
    }

    private fun xyxyToBoundingBox(x1: Float, y1: Float, x2: Float, y2: Float): Detection.BoundingBoxPx {
        // This uses the same normalization test as the raw path: at 640, x1 0.1 and x2 0.3 give
        // left 64 and width 128.
        val maybeNormalized = maxOf(x1, y1, x2, y2) <= 1.5f
        val scale = if (maybeNormalized) inputSize.toFloat() else 1f

        val left = (x1 * scale).coerceIn(0f, inputSize.toFloat())
        val top = (y1 * scale).coerceIn(0f, inputSize.toFloat())
        val right = (x2 * scale).coerceIn(0f, inputSize.toFloat())
        val bottom = (y2 * scale).coerceIn(0f, inputSize.toFloat())

        // If x2 < x1 the box ends with zero width rather than negative width, and the same holds
        // for height.
        return Detection.BoundingBoxPx(
            x = left,
            y = top,
            width = (right - left).coerceAtLeast(0f),
            height = (bottom - top).coerceAtLeast(0f),
        )
    }

    /**
     * Removes overlapping detections using Non-Maximum Suppression (NMS).
     *
     * **IoU (Intersection over Union) Algorithm:**
     * 1. Sort detections by confidence (highest to lowest)
     * 2. Keep highest confidence detection
     * 3. Calculate IoU between kept detection and all others
     * 4. Remove all with IoU > threshold
     * 5. Repeat with next highest confidence
     *
     * **IoU Formula:** IoU = (Intersection Area) / (Union Area)
     * where Union = Area1 + Area2 - Intersection
     *
     * @param detections Detections to filter (in source-space coordinates)
     * @param iouThreshold Minimum IoU to consider boxes as duplicates (0-1)
     * @return Filtered list with overlaps removed
     */
    private fun nonMaxSuppression(
        detections: List<Detection>,
        iouThreshold: Float
    ): List<Detection> {
        if (detections.isEmpty()) return emptyList()

        // Sort by confidence in descending order
        val sorted = detections.sortedByDescending { it.confidence }
        val kept = mutableListOf<Detection>()

        // Iterate through sorted detections
        for (detection in sorted) {
            // Suppression ignores class, so boxes of different classes can suppress each other.
            // sortedByDescending is stable, so detections with equal confidence keep their input
            // order.
            var shouldKeep = true

            // Check if this detection overlaps too much with any kept detection
            for (keptDetection in kept) {
                val iou = calculateIoU(detection.boundingBox, keptDetection.boundingBox)

                // If IoU exceeds threshold, suppress this detection
                if (iou > iouThreshold) {
                    // A box whose IoU equals the threshold exactly is kept.
                    shouldKeep = false
                    break
                }
            }

            // Only keep if no significant overlap
            if (shouldKeep) {
                kept.add(detection)
            }
        }

        return kept
    }

    /**
     * Calculates Intersection over Union (IoU) metric between two bounding boxes.
     *
     * **IoU Metric:**
     * - Range: 0 (no overlap) to 1 (perfect overlap)
     * - Formula: |A ∩ B| / |A ∪ B|
     *
     * @return IoU value between 0 and 1
     */
    private fun calculateIoU(box1: Detection.BoundingBoxPx, box2: Detection.BoundingBoxPx): Float {
        // Get bounding box corners
        val x1 = box1.x
        val y1 = box1.y
        val x2 = box1.x + box1.width
        val y2 = box1.y + box1.height

        val x3 = box2.x
        val y3 = box2.y
        val x4 = box2.x + box2.width
        val y4 = box2.y + box2.height

        // Calculate intersection rectangle. If no overlap, return 0
        val xLeft = maxOf(x1, x3)
        val yTop = maxOf(y1, y3)
        val xRight = minOf(x2, x4)
        val yBottom = minOf(y2, y4)

        // No intersection exists
        if (xLeft >= xRight || yTop >= yBottom) return 0f

        // Calculate intersection and union areas
        val intersectionArea = (xRight - xLeft) * (yBottom - yTop)
        // Reaching this point means the intersection is positive, so both areas and the union are
        // positive and the division cannot be by zero. Two 10x10 boxes offset by 5 in x give
        // intersection 50, union 150 and IoU 1/3.
        val box1Area = box1.width * box1.height
        val box2Area = box2.width * box2.height
        val unionArea = box1Area + box2Area - intersectionArea

        // IoU = intersection / union
        return intersectionArea / unionArea
    }

    /**
     * Loads TensorFlow Lite model file from disk as a read-only memory map.
     *
     * @param modelFile File pointing to .tflite model on disk
     * @return MappedByteBuffer containing the model weights
     */
    private fun loadModelFile(modelFile: File): MappedByteBuffer {
        return FileInputStream(modelFile).use { fileDescriptor ->
            val channel = fileDescriptor.channel
            // The mapping stays valid after use closes the stream and its channel, so the
            // interpreter can keep reading it.
            channel.map(FileChannel.MapMode.READ_ONLY, 0, modelFile.length())
        }
    }

    /**
     * Calculates total number of elements in a shape array.
     *
     * **Usage:** Used to allocate correct buffer size for model output
     * Example: shape = [1, 300, 6] → count = 1800
     *
     * @param shape Array of dimension sizes
     * @return Total element count across all dimensions
     */
    private fun getElementCount(shape: IntArray): Int {
        // An empty shape gives 1.
        return shape.fold(1) { acc, dim -> acc * dim }
    }

    private fun buildModelInputBitmapForDebug(sourceBitmap: Bitmap, rotateCwDegrees: Int): Bitmap? {
        return try {
            val rotationCwDeg = ((rotateCwDegrees % 360) + 360) % 360
            val sourceWidth = if (rotationCwDeg == 90 || rotationCwDeg == 270) sourceBitmap.height else sourceBitmap.width
            val sourceHeight = if (rotationCwDeg == 90 || rotationCwDeg == 270) sourceBitmap.width else sourceBitmap.height

            val scaleX = inputSize.toFloat() / sourceWidth
            val scaleY = inputSize.toFloat() / sourceHeight

            val modelSizedBitmap = Bitmap.createBitmap(
                inputSize,
                inputSize,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(modelSizedBitmap)
            canvas.drawColor(Color.BLACK)

            val matrix = Matrix().apply {
                when (rotationCwDeg) {
                    90 -> {
                        postRotate(90f)
                        postTranslate(sourceBitmap.height.toFloat(), 0f)
                    }
                    180 -> {
                        postRotate(180f)
                        postTranslate(sourceBitmap.width.toFloat(), sourceBitmap.height.toFloat())
                    }
                    270 -> {
                        postRotate(270f)
                        postTranslate(0f, sourceBitmap.width.toFloat())
                    }
                }
                postScale(scaleX, scaleY)
            }

            canvas.drawBitmap(sourceBitmap, matrix, null)
            modelSizedBitmap
        } catch (e: Exception) {
            Log.e(TAG, "Failed to build debug model input bitmap: ${e.message}", e)
            null
        }
    }

    /**
     * Releases interpreter resources and frees memory.
     *
     * **Important:** Call this when done with detection to prevent memory leaks.
     * After close(), the detector cannot be used again.
     *
     * **Example Lifecycle:**
     * ```kotlin
     * val detector = YoloDetector(context, modelFile)
     * // ... use detector for inference calls ...
     * // ... detection work done ...
     * detector.close() // Free all resources
     * // detector is now invalid - do not use
     * ```
     */
    fun close() {
        // Only the interpreter and the model-input bitmap are released; the staging, input and
        // output buffers and the pixel array are kept.
        interpreter.close()
        modelInputBitmap?.recycle()
        modelInputBitmap = null
    }
}
