/*
 * Stand-in for the native library "yuv" that com.renvevex.libyuv.ImageTransform loads: JNI glue
 * over Debian's libyuv (libyuv-dev), built by build/android.sh into target/native/libyuv.so and
 * linked to the system library by its soname (libyuv.so.0), so loading it does not load itself.
 * Both calls write NV21 (Y plane, then interleaved V,U) and return 0, or -1 on bad arguments.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include <libyuv/convert.h>
#include <libyuv/convert_from.h>
#include <libyuv/scale.h>

static jlong nv21_size(jint width, jint height) {
    return (jlong) width * height + 2L * ((width + 1) / 2) * ((height + 1) / 2);
}

static uint8_t *direct_buffer(JNIEnv *env, jobject buffer, jlong min_size) {
    if (buffer == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < min_size) {
        return NULL;
    }
    return (uint8_t *) (*env)->GetDirectBufferAddress(env, buffer);
}

static jint call_int(JNIEnv *env, jobject object, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()I");
    return method == NULL ? -1 : (*env)->CallIntMethod(env, object, method);
}

JNIEXPORT jint JNICALL
Java_com_renvevex_libyuv_ImageTransform_scaleYuv(JNIEnv *env, jclass cls, jobject in, jint in_width,
                                                 jint in_height, jobject out, jint out_width,
                                                 jint out_height) {
    if (in_width <= 0 || in_height <= 0 || out_width <= 0 || out_height <= 0) {
        return -1;
    }
    uint8_t *src = direct_buffer(env, in, nv21_size(in_width, in_height));
    uint8_t *dst = direct_buffer(env, out, nv21_size(out_width, out_height));
    if (src == NULL || dst == NULL) {
        return -1;
    }
    int src_uv_stride = 2 * ((in_width + 1) / 2);
    int dst_uv_stride = 2 * ((out_width + 1) / 2);
    return NV12Scale(src, in_width, src + in_width * in_height, src_uv_stride, in_width, in_height,
                     dst, out_width, dst + out_width * out_height, dst_uv_stride, out_width,
                     out_height, kFilterBilinear) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_renvevex_libyuv_ImageTransform_processImage(JNIEnv *env, jclass cls, jobject image,
                                                     jobject out, jint width, jint height) {
    if (image == NULL || width <= 0 || height <= 0) {
        return -1;
    }
    uint8_t *dst = direct_buffer(env, out, nv21_size(width, height));
    int src_width = call_int(env, image, "getWidth");
    int src_height = call_int(env, image, "getHeight");
    jclass image_class = (*env)->GetObjectClass(env, image);
    jmethodID get_planes = (*env)->GetMethodID(env, image_class, "getPlanes",
                                               "()[Landroid/media/Image$Plane;");
    jobjectArray planes = get_planes == NULL ? NULL : (*env)->CallObjectMethod(env, image, get_planes);
    if (dst == NULL || src_width <= 0 || src_height <= 0 || planes == NULL
            || (*env)->GetArrayLength(env, planes) < 3) {
        return -1;
    }

    const uint8_t *plane_data[3];
    int row_stride[3];
    int pixel_stride = 1;
    for (int i = 0; i < 3; i++) {
        jobject plane = (*env)->GetObjectArrayElement(env, planes, i);
        jclass plane_class = (*env)->GetObjectClass(env, plane);
        jmethodID get_buffer = (*env)->GetMethodID(env, plane_class, "getBuffer",
                                                   "()Ljava/nio/ByteBuffer;");
        jobject buffer = get_buffer == NULL ? NULL : (*env)->CallObjectMethod(env, plane, get_buffer);
        plane_data[i] = buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
        row_stride[i] = call_int(env, plane, "getRowStride");
        if (i > 0) {
            pixel_stride = call_int(env, plane, "getPixelStride");
        }
        if (plane_data[i] == NULL || row_stride[i] <= 0 || pixel_stride <= 0) {
            return -1;
        }
    }

    int src_chroma_width = (src_width + 1) / 2;
    int dst_chroma_width = (width + 1) / 2;
    size_t src_y_size = (size_t) src_width * src_height;
    size_t src_c_size = (size_t) src_chroma_width * ((src_height + 1) / 2);
    size_t dst_y_size = (size_t) width * height;
    size_t dst_c_size = (size_t) dst_chroma_width * ((height + 1) / 2);
    uint8_t *i420 = malloc(src_y_size + 2 * src_c_size + dst_y_size + 2 * dst_c_size);
    if (i420 == NULL) {
        return -1;
    }
    uint8_t *src_u = i420 + src_y_size, *src_v = src_u + src_c_size;
    uint8_t *scaled_y = src_v + src_c_size;
    uint8_t *scaled_u = scaled_y + dst_y_size, *scaled_v = scaled_u + dst_c_size;

    int result = Android420ToI420(plane_data[0], row_stride[0], plane_data[1], row_stride[1],
                                  plane_data[2], row_stride[2], pixel_stride,
                                  i420, src_width, src_u, src_chroma_width, src_v, src_chroma_width,
                                  src_width, src_height);
    if (result == 0) {
        result = I420Scale(i420, src_width, src_u, src_chroma_width, src_v, src_chroma_width,
                           src_width, src_height, scaled_y, width, scaled_u, dst_chroma_width,
                           scaled_v, dst_chroma_width, width, height, kFilterBilinear);
    }
    if (result == 0) {
        result = I420ToNV21(scaled_y, width, scaled_u, dst_chroma_width, scaled_v, dst_chroma_width,
                            dst, width, dst + dst_y_size, 2 * dst_chroma_width, width, height);
    }
    free(i420);
    return result == 0 ? 0 : -1;
}
