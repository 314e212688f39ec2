/*
 * Stand-in for the native library ksy_sr (libksy_sr.so, the device's super-resolution model), which
 * can't be had here. It implements only the natives that NativeInterpreterWrapper calls, plus a
 * count of live interpreters for the tests, and enlarges the picture to twice its width and height
 * by nearest neighbour; it is no model.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI_NAME(name) Java_com_ksyun_ai_sr_NativeInterpreterWrapper_##name

typedef struct { jint size; char buffer[]; } ErrorReporter;
typedef struct { jint modelType; } Model;
typedef struct {
  Model *model;
  jboolean useNNAPI;
  jint width, height;
  jint *in, *out; /* space for one input and its enlargement */
} Interpreter;

static jint liveInterpreters; /* interpreters created and not yet deleted, read by the tests */

JNIEXPORT jlong JNICALL JNI_NAME(createErrorReporter)(JNIEnv *env, jclass cls, jint size) {
  ErrorReporter *reporter = calloc(1, sizeof(ErrorReporter) + (size > 0 ? size : 0));
  if (reporter) reporter->size = size;
  return (jlong) (intptr_t) reporter;
}

JNIEXPORT jlong JNICALL JNI_NAME(createModel)(JNIEnv *env, jclass cls, jint modelType,
                                              jlong errorHandle) {
  Model *model = calloc(1, sizeof(Model));
  if (model) model->modelType = modelType;
  return (jlong) (intptr_t) model;
}

JNIEXPORT jlong JNICALL JNI_NAME(createInterpreter)(JNIEnv *env, jclass cls, jlong modelHandle,
                                                    jlong errorHandle) {
  Interpreter *interpreter = modelHandle ? calloc(1, sizeof(Interpreter)) : NULL;
  if (interpreter) {
    interpreter->model = (Model *) (intptr_t) modelHandle;
    liveInterpreters++;
  }
  return (jlong) (intptr_t) interpreter;
}

JNIEXPORT jboolean JNICALL JNI_NAME(allocate_1space)(JNIEnv *env, jclass cls, jlong handle,
                                                     jlong errorHandle, jint modelType,
                                                     jint width, jint height) {
  Interpreter *interpreter = (Interpreter *) (intptr_t) handle;
  if (!interpreter || width <= 0 || height <= 0) return JNI_FALSE;
  size_t count = (size_t) width * height;
  jint *in = realloc(interpreter->in, count * sizeof(jint));
  if (in) interpreter->in = in;
  jint *out = in ? realloc(interpreter->out, 4 * count * sizeof(jint)) : NULL;
  if (out) interpreter->out = out;
  if (!out) return JNI_FALSE;
  interpreter->width = width;
  interpreter->height = height;
  return JNI_TRUE;
}

JNIEXPORT jobject JNICALL JNI_NAME(run_1with_1bitmap)(JNIEnv *env, jclass cls, jlong handle,
                                                      jlong errorHandle, jobject input,
                                                      jint modelType) {
  Interpreter *interpreter = (Interpreter *) (intptr_t) handle;
  if (!interpreter) return NULL;
  jclass bitmap = (*env)->GetObjectClass(env, input);
  jint w = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
  jint h = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));
  if (w != interpreter->width || h != interpreter->height) return NULL;

  jintArray pixels = (*env)->NewIntArray(env, w * h);
  (*env)->CallVoidMethod(env, input, (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V"),
                         pixels, 0, w, 0, 0, w, h);
  if ((*env)->ExceptionCheck(env)) return NULL;
  (*env)->GetIntArrayRegion(env, pixels, 0, w * h, interpreter->in);
  for (jint y = 0; y < 2 * h; y++) {
    for (jint x = 0; x < 2 * w; x++) {
      interpreter->out[y * 2 * w + x] = interpreter->in[(y / 2) * w + x / 2];
    }
  }
  jintArray result = (*env)->NewIntArray(env, 4 * w * h);
  (*env)->SetIntArrayRegion(env, result, 0, 4 * w * h, interpreter->out);

  jobject config = (*env)->CallObjectMethod(
      env, input, (*env)->GetMethodID(env, bitmap, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
  jmethodID create = (*env)->GetStaticMethodID(
      env, bitmap, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
  return (*env)->CallStaticObjectMethod(env, bitmap, create, result, 2 * w, 2 * h, config);
}

JNIEXPORT void JNICALL JNI_NAME(useNNAPI)(JNIEnv *env, jclass cls, jlong handle, jboolean state) {
  Interpreter *interpreter = (Interpreter *) (intptr_t) handle;
  if (interpreter) interpreter->useNNAPI = state;
}

JNIEXPORT void JNICALL JNI_NAME(delete)(JNIEnv *env, jclass cls, jlong errorHandle,
                                        jlong modelHandle, jlong handle) {
  Interpreter *interpreter = (Interpreter *) (intptr_t) handle;
  if (interpreter) {
    free(interpreter->in);
    free(interpreter->out);
    free(interpreter);
    liveInterpreters--;
  }
  free((Model *) (intptr_t) modelHandle);
  free((ErrorReporter *) (intptr_t) errorHandle);
}

JNIEXPORT jstring JNICALL JNI_NAME(getVersion)(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, "ksy_sr stand-in 1.0 (nearest-neighbour 2x, no model)");
}

JNIEXPORT jint JNICALL Java_com_ksyun_ai_sr_SuperResolutionTest_liveInterpreters(JNIEnv *env,
                                                                                 jclass cls) {
  return liveInterpreters;
}
