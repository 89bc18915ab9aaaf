/*
 * YOLO input preprocessing for ai.belmelor.core.scanning.yolo.ImageProcessing
 * (libimage_processing.so).
 *
 * Both functions write float32 RGB values scaled to 0..1 (value / 255) into a direct ByteBuffer in
 * the platform's native byte order, as [1, H, W, 3] (NHWC) or, with nchw, [1, 3, H, W]. The
 * buffer's position is advanced past the written floats, so callers rewind before reading.
 */
#include <jni.h>
#include <stdint.h>

static void throw_illegal_argument(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

/* Returns the buffer memory when it is direct and holds at least `bytes`, else throws. */
static float *dest_floats(JNIEnv *env, jobject dest, jlong bytes) {
    float *out = (float *) (*env)->GetDirectBufferAddress(env, dest);
    if (out == NULL) {
        throw_illegal_argument(env, "dest must be a direct ByteBuffer");
        return NULL;
    }
    if ((*env)->GetDirectBufferCapacity(env, dest) < bytes) {
        throw_illegal_argument(env, "dest is too small for the model input");
        return NULL;
    }
    return out;
}

static void advance_position(JNIEnv *env, jobject dest, jlong bytes) {
    jclass buffer_class = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID position = (*env)->GetMethodID(env, buffer_class, "position", "(I)Ljava/nio/Buffer;");
    (*env)->CallObjectMethod(env, dest, position, (jint) bytes);
}

/* Writes one pixel at index i of `pixels`, in either layout. */
static inline void put_rgb(float *out, jlong i, jlong pixels, int nchw, float r, float g, float b) {
    if (nchw) {
        out[i] = r;
        out[pixels + i] = g;
        out[2 * pixels + i] = b;
    } else {
        out[3 * i] = r;
        out[3 * i + 1] = g;
        out[3 * i + 2] = b;
    }
}

static inline float clamp_unit(float v) {
    return v < 0.f ? 0.f : (v > 255.f ? 1.f : v / 255.f);
}

/*
 * src holds width * height ARGB ints, row-major (as Bitmap.getPixels fills it). Alpha is ignored.
 */
JNIEXPORT void JNICALL
Java_ai_belmelor_core_scanning_yolo_ImageProcessing_argb2yolo(
        JNIEnv *env, jobject thiz, jintArray src, jobject dest, jint width, jint height, jboolean nchw) {
    (void) thiz;
    const jlong pixels = (jlong) width * height;
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, src) < pixels) {
        throw_illegal_argument(env, "src must hold width * height pixels");
        return;
    }
    float *out = dest_floats(env, dest, pixels * 3 * 4);
    if (out == NULL) return;

    jint *argb = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    if (argb == NULL) return;
    for (jlong i = 0; i < pixels; i++) {
        const uint32_t p = (uint32_t) argb[i];
        put_rgb(out, i, pixels, nchw,
                ((p >> 16) & 0xFF) / 255.f, ((p >> 8) & 0xFF) / 255.f, (p & 0xFF) / 255.f);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, src, argb, JNI_ABORT);
    advance_position(env, dest, pixels * 3 * 4);
}

/*
 * Planes are YUV_420_888: full-size Y with yRowStride, and U and V at half resolution sharing
 * uvRowStride and uvPixelStride (2 for interleaved NV12/NV21 layouts, 1 for planar I420).
 *
 * The frame is turned clockwise by rotateCwDegrees (normalised to 0..359; values other than 90,
 * 180 and 270 act as 0), then each axis is stretched to outputSize with nearest-neighbour
 * sampling, so the aspect ratio is not kept. Colours use full-range BT.601 (JPEG) conversion.
 */
JNIEXPORT void JNICALL
Java_ai_belmelor_core_scanning_yolo_ImageProcessing_yuvToYolo(
        JNIEnv *env, jobject thiz, jbyteArray yBuffer, jbyteArray uBuffer, jbyteArray vBuffer,
        jint srcWidth, jint srcHeight, jint yRowStride, jint uvPixelStride, jint uvRowStride,
        jint rotateCwDegrees, jint outputSize, jobject dest, jboolean nchw) {
    (void) thiz;
    if (srcWidth <= 0 || srcHeight <= 0 || outputSize <= 0 || yRowStride < srcWidth ||
        uvPixelStride <= 0 || uvRowStride <= 0) {
        throw_illegal_argument(env, "invalid image size, stride or outputSize");
        return;
    }
    /* Last bytes read: the end of the last Y row and the last chroma sample. */
    const jlong y_needed = (jlong) (srcHeight - 1) * yRowStride + srcWidth;
    const jlong uv_needed = (jlong) ((srcHeight - 1) / 2) * uvRowStride + (jlong) ((srcWidth - 1) / 2) * uvPixelStride + 1;
    if ((*env)->GetArrayLength(env, yBuffer) < y_needed || (*env)->GetArrayLength(env, uBuffer) < uv_needed ||
        (*env)->GetArrayLength(env, vBuffer) < uv_needed) {
        throw_illegal_argument(env, "YUV planes are smaller than the sizes and strides given");
        return;
    }
    const jlong pixels = (jlong) outputSize * outputSize;
    float *out = dest_floats(env, dest, pixels * 3 * 4);
    if (out == NULL) return;

    const int rotation = ((rotateCwDegrees % 360) + 360) % 360;
    const int swap = rotation == 90 || rotation == 270;
    /* Size of the upright (rotated) image that is stretched to the output square. */
    const jlong upright_w = swap ? srcHeight : srcWidth;
    const jlong upright_h = swap ? srcWidth : srcHeight;

    uint8_t *y_plane = (*env)->GetPrimitiveArrayCritical(env, yBuffer, NULL);
    uint8_t *u_plane = (*env)->GetPrimitiveArrayCritical(env, uBuffer, NULL);
    uint8_t *v_plane = (*env)->GetPrimitiveArrayCritical(env, vBuffer, NULL);
    if (y_plane != NULL && u_plane != NULL && v_plane != NULL) {
        for (jint oy = 0; oy < outputSize; oy++) {
            /* Nearest upright pixel to the output pixel centre. */
            const jlong uy = ((2 * (jlong) oy + 1) * upright_h) / (2 * (jlong) outputSize);
            for (jint ox = 0; ox < outputSize; ox++) {
                const jlong ux = ((2 * (jlong) ox + 1) * upright_w) / (2 * (jlong) outputSize);
                jlong sx, sy;
                switch (rotation) {
                    case 90:  sx = uy;                 sy = srcHeight - 1 - ux; break;
                    case 180: sx = srcWidth - 1 - ux;  sy = srcHeight - 1 - uy; break;
                    case 270: sx = srcWidth - 1 - uy;  sy = ux;                 break;
                    default:  sx = ux;                 sy = uy;                 break;
                }
                const float y = (float) y_plane[sy * yRowStride + sx];
                const jlong uv = (sy / 2) * uvRowStride + (sx / 2) * uvPixelStride;
                const float u = (float) u_plane[uv] - 128.f;
                const float v = (float) v_plane[uv] - 128.f;
                put_rgb(out, (jlong) oy * outputSize + ox, pixels, nchw,
                        clamp_unit(y + 1.402f * v),
                        clamp_unit(y - 0.344136f * u - 0.714136f * v),
                        clamp_unit(y + 1.772f * u));
            }
        }
    }
    if (v_plane != NULL) (*env)->ReleasePrimitiveArrayCritical(env, vBuffer, v_plane, JNI_ABORT);
    if (u_plane != NULL) (*env)->ReleasePrimitiveArrayCritical(env, uBuffer, u_plane, JNI_ABORT);
    if (y_plane != NULL) (*env)->ReleasePrimitiveArrayCritical(env, yBuffer, y_plane, JNI_ABORT);
    if (y_plane != NULL && u_plane != NULL && v_plane != NULL) advance_position(env, dest, pixels * 3 * 4);
}
