#include <jni.h>

#include "NativeObject.h"

/**
 * Deletes the kolibri::NativeObject behind pointer.
 */
extern "C" JNIEXPORT void JNICALL
Java_io_github_syravel_kolibri_NativeObject_nativeDestroy(JNIEnv*, jclass, jlong pointer) {
    delete reinterpret_cast<kolibri::NativeObject*>(pointer);
}
