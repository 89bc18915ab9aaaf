package ai.belmelor.core.scanning.yolo

import java.nio.ByteBuffer

/**
 * JNI bridge to the native YOLO preprocessing library (`libimage_processing.so`).
 *
 * - [yuvToYolo] converts YUV image planes into the model input buffer,
 *   rotated and sized to `outputSize`.
 * - [argb2yolo] converts ARGB pixels into the model input buffer.
 *
 * `nchw = true` writes the buffer in channel-first layout.
 */
class ImageProcessing {

    /**
     * External functions bind to native symbols by package, class and method name, so renaming any
     * of them breaks the link.
     */
    external fun argb2yolo(
        src: IntArray,
        dest: ByteBuffer,
        width: Int,
        height: Int,
        nchw: Boolean,
    )

    external fun yuvToYolo(
        yBuffer: ByteArray,
        uBuffer: ByteArray,
        vBuffer: ByteArray,
        srcWidth: Int,
        srcHeight: Int,
        yRowStride: Int,
        uvPixelStride: Int,
        uvRowStride: Int,
        rotateCwDegrees: Int,
        outputSize: Int,
        dest: ByteBuffer,
        nchw: Boolean,
    )

    companion object {
        // Runs on first use of the class; a missing library fails with UnsatisfiedLinkError.
        init {
            System.loadLibrary("image_processing")
        }
    }
}
