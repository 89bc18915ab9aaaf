// Stand-in for the draco_bridge native library, which is not available here: a small JNI bridge
// from ai.belmelor.core.files.DracoNative to the system libdraco (Debian libdraco-dev, 1.5.5).
//
// Encoding writes POSITION (float32 x3) and COLOR (uint8 x4) without quantization and with the
// sequential method, so positions, colors and point order come back exactly. The metadata text
// is stored as the geometry metadata string entry "metadata", in UTF-8; empty text is not stored
// and decodes as null.

#include <jni.h>

#include <algorithm>
#include <memory>
#include <string>

#include "draco/compression/decode.h"
#include "draco/compression/encode.h"
#include "draco/point_cloud/point_cloud_builder.h"

namespace {

const char *kMetadataKey = "metadata";

void throwJava(JNIEnv *env, const char *className, const std::string &message) {
    jclass cls = env->FindClass(className);
    if (cls != nullptr) env->ThrowNew(cls, message.c_str());
}

// Java strings go through String.getBytes("UTF-8") and new String(bytes, "UTF-8") rather than
// the JNI modified UTF-8 calls, so any text round-trips and the stored entry is plain UTF-8.
std::string toUtf8(JNIEnv *env, jstring text) {
    jclass stringClass = env->FindClass("java/lang/String");
    jmethodID getBytes = env->GetMethodID(stringClass, "getBytes", "(Ljava/lang/String;)[B");
    auto bytes = (jbyteArray) env->CallObjectMethod(text, getBytes, env->NewStringUTF("UTF-8"));
    if (env->ExceptionCheck()) return "";
    std::string out(env->GetArrayLength(bytes), '\0');
    env->GetByteArrayRegion(bytes, 0, (jsize) out.size(), reinterpret_cast<jbyte *>(&out[0]));
    return out;
}

jstring fromUtf8(JNIEnv *env, const std::string &text) {
    jclass stringClass = env->FindClass("java/lang/String");
    jmethodID init = env->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = env->NewByteArray((jsize) text.size());
    env->SetByteArrayRegion(bytes, 0, (jsize) text.size(), reinterpret_cast<const jbyte *>(text.data()));
    return (jstring) env->NewObject(stringClass, init, bytes, env->NewStringUTF("UTF-8"));
}

}  // namespace

extern "C" JNIEXPORT jbyteArray JNICALL
Java_ai_belmelor_core_files_DracoNative_nativeEncodePointCloud(
        JNIEnv *env, jobject, jfloatArray positions, jbyteArray colors, jint pointCount,
        jstring metadataText) {
    if (pointCount < 0 || env->GetArrayLength(positions) < (jlong) pointCount * 3 ||
        env->GetArrayLength(colors) < (jlong) pointCount * 4) {
        throwJava(env, "java/lang/IllegalArgumentException",
                  "need pointCount * 3 position floats and pointCount * 4 color bytes");
        return nullptr;
    }

    draco::PointCloudBuilder builder;
    builder.Start(pointCount);
    // libdraco cannot set or decode attributes of an empty cloud, so one without points has none.
    if (pointCount > 0) {
        const int posId = builder.AddAttribute(draco::GeometryAttribute::POSITION, 3, draco::DT_FLOAT32);
        const int colorId = builder.AddAttribute(draco::GeometryAttribute::COLOR, 4, draco::DT_UINT8);
        jfloat *pos = env->GetFloatArrayElements(positions, nullptr);
        builder.SetAttributeValuesForAllPoints(posId, pos, 0);
        env->ReleaseFloatArrayElements(positions, pos, JNI_ABORT);
        jbyte *rgba = env->GetByteArrayElements(colors, nullptr);
        builder.SetAttributeValuesForAllPoints(colorId, rgba, 0);
        env->ReleaseByteArrayElements(colors, rgba, JNI_ABORT);
    }

    // No deduplication, so the point count and order stay as given.
    std::unique_ptr<draco::PointCloud> cloud = builder.Finalize(false);
    if (cloud == nullptr) {
        throwJava(env, "java/lang/IllegalStateException", "Draco could not build the point cloud");
        return nullptr;
    }
    const std::string text = toUtf8(env, metadataText);
    if (env->ExceptionCheck()) return nullptr;
    // libdraco cannot decode an empty entry, so empty text is left out and decodes as null.
    if (!text.empty()) {
        std::unique_ptr<draco::GeometryMetadata> metadata(new draco::GeometryMetadata());
        metadata->AddEntryString(kMetadataKey, text);
        cloud->AddMetadata(std::move(metadata));
    }

    draco::Encoder encoder;
    encoder.SetEncodingMethod(draco::POINT_CLOUD_SEQUENTIAL_ENCODING);
    draco::EncoderBuffer buffer;
    const draco::Status status = encoder.EncodePointCloudToBuffer(*cloud, &buffer);
    if (!status.ok()) {
        throwJava(env, "java/lang/IllegalStateException", "Draco encode failed: " + status.error_msg_string());
        return nullptr;
    }

    jbyteArray out = env->NewByteArray((jsize) buffer.size());
    if (out == nullptr) return nullptr;
    env->SetByteArrayRegion(out, 0, (jsize) buffer.size(), reinterpret_cast<const jbyte *>(buffer.data()));
    return out;
}

extern "C" JNIEXPORT jobject JNICALL
Java_ai_belmelor_core_files_DracoNative_nativeDecodePointCloud(JNIEnv *env, jobject, jbyteArray data) {
    const jsize size = env->GetArrayLength(data);
    std::string bytes(size, '\0');
    env->GetByteArrayRegion(data, 0, size, reinterpret_cast<jbyte *>(&bytes[0]));

    draco::DecoderBuffer in;
    in.Init(bytes.data(), bytes.size());
    draco::Decoder decoder;
    auto decoded = decoder.DecodePointCloudFromBuffer(&in);
    if (!decoded.ok()) {
        throwJava(env, "java/lang/IllegalArgumentException",
                  "Draco decode failed: " + decoded.status().error_msg_string());
        return nullptr;
    }
    std::unique_ptr<draco::PointCloud> cloud = std::move(decoded).value();

    const draco::PointAttribute *posAtt = cloud->GetNamedAttribute(draco::GeometryAttribute::POSITION);
    if (posAtt == nullptr && cloud->num_points() > 0) {
        throwJava(env, "java/lang/IllegalArgumentException", "Draco data has no POSITION attribute");
        return nullptr;
    }
    const draco::PointAttribute *colorAtt = cloud->GetNamedAttribute(draco::GeometryAttribute::COLOR);

    // Values of other types or component counts are converted. Missing color components stay 0,
    // except alpha which is opaque; a cloud without colors reads as opaque white.
    const int n = (int) cloud->num_points();
    std::unique_ptr<float[]> pos(new float[(size_t) n * 3]);
    std::unique_ptr<uint8_t[]> rgba(new uint8_t[(size_t) n * 4]);
    const int colorComponents = colorAtt ? std::min<int>(colorAtt->num_components(), 4) : 0;
    for (int i = 0; i < n; ++i) {
        const draco::PointIndex point(i);
        float *p = &pos[(size_t) i * 3];
        p[0] = p[1] = p[2] = 0.f;
        posAtt->ConvertValue<float>(posAtt->mapped_index(point), 3, p);
        uint8_t *c = &rgba[(size_t) i * 4];
        c[0] = c[1] = c[2] = colorAtt ? 0 : 255;
        c[3] = 255;
        if (colorAtt) colorAtt->ConvertValue<uint8_t>(colorAtt->mapped_index(point), colorComponents, c);
    }

    jfloatArray positions = env->NewFloatArray(n * 3);
    jbyteArray colors = env->NewByteArray(n * 4);
    if (positions == nullptr || colors == nullptr) return nullptr;
    env->SetFloatArrayRegion(positions, 0, n * 3, pos.get());
    env->SetByteArrayRegion(colors, 0, n * 4, reinterpret_cast<const jbyte *>(rgba.get()));

    jstring metadataText = nullptr;
    std::string text;
    const draco::GeometryMetadata *metadata = cloud->GetMetadata();
    if (metadata != nullptr && metadata->GetEntryString(kMetadataKey, &text)) {
        metadataText = fromUtf8(env, text);
        if (env->ExceptionCheck()) return nullptr;
    }

    // DracoPointCloudData(positions: FloatArray, colors: ByteArray, pointCount: Int, metadataText: String?)
    jclass dataClass = env->FindClass("ai/belmelor/core/files/DracoPointCloudData");
    if (dataClass == nullptr) return nullptr;
    jmethodID init = env->GetMethodID(dataClass, "<init>", "([F[BILjava/lang/String;)V");
    if (init == nullptr) return nullptr;
    return env->NewObject(dataClass, init, positions, colors, (jint) n, metadataText);
}
