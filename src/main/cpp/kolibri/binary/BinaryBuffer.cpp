#include <jni.h>

namespace {

// Room for one 4096-char UTF-16 string and its length prefix.
constexpr jlong kBufferSize = sizeof(jint) + 4096 * sizeof(jchar);

alignas(8) thread_local char buffer[kBufferSize];

} // namespace

/**
 * Returns a direct ByteBuffer over this thread's own buffer.
 */
extern "C" JNIEXPORT jobject JNICALL
Java_io_github_syravel_kolibri_binary_BinaryBuffer_nativeGetBuffer(JNIEnv* env, jclass) {
    return env->NewDirectByteBuffer(buffer, kBufferSize);
}
