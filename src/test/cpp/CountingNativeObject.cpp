// Test only: a native object whose destructor counts, for NativeObjectTest.
#include <jni.h>

#include <atomic>

#include "kolibri/NativeObject.h"

namespace {

std::atomic<jint> destroyed{0};

class CountingNativeObject : public kolibri::NativeObject {
public:
    ~CountingNativeObject() override {
        destroyed++;
    }
};

} // namespace

extern "C" JNIEXPORT jlong JNICALL
Java_io_github_syravel_kolibri_CountingNativeObject_nativeCreate(JNIEnv*, jclass) {
    return reinterpret_cast<jlong>(new CountingNativeObject());
}

extern "C" JNIEXPORT jint JNICALL
Java_io_github_syravel_kolibri_CountingNativeObject_destroyedCount(JNIEnv*, jclass) {
    return destroyed;
}
