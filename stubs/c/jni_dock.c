/*
 * Device stand-in for the dock's native library jni_dock: the real one passes the battery-saving
 * mode to the dock's controller. This one takes the mode and prints it.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_teltario_services_dock_DockManagerService_setBatterySavingMode_1native(JNIEnv *env, jclass clazz, jint mode)
{
    fprintf(stderr, "jni_dock: dock battery saving mode %d\n", (int) mode);
    fflush(stderr);
}
