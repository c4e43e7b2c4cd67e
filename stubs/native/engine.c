/*
 * Stand-in for the game engine's C++ core (libCyvilorLib.so, not here). It exports every native
 * method that the Java side declares and prints each call with its arguments to standard error,
 * so a run shows what reached the engine. The game size it answers is the device resolution it
 * was given; it draws nothing. Where the environment variable ENGINE_LOG names a file, each call
 * is appended to it as well.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static int width = 0, height = 0;

static void str(JNIEnv *env, jstring s, char *out, size_t n)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, 0) : 0;
	snprintf(out, n, "%s", c ? c : "null");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static void LOG(const char *format, ...)
{
	static FILE *file = 0;
	char line[2048];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	fprintf(stderr, "[engine] %s\n", line);
	if (!file && getenv("ENGINE_LOG"))
		file = fopen(getenv("ENGINE_LOG"), "a");
	if (file) {
		fprintf(file, "%s\n", line);
		fflush(file);
	}
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_com_cyvilor_##cls##_##name
#define VOID0(cls, name) FN(cls, name)(JNIEnv *env, jclass c) { LOG(#name "()"); }
#define INT1(cls, name) FN(cls, name)(JNIEnv *env, jclass c, jint a) { LOG(#name "(%d)", a); }
#define BOOL1(cls, name) FN(cls, name)(JNIEnv *env, jclass c, jboolean a) { LOG(#name "(%s)", a ? "true" : "false"); }
#define STR1(cls, name) FN(cls, name)(JNIEnv *env, jclass c, jstring a) \
	{ char s[1024]; str(env, a, s, sizeof s); LOG(#name "(%s)", s); }
#define BOOLSTR(cls, name) FN(cls, name)(JNIEnv *env, jclass c, jboolean a, jstring b) \
	{ char s[1024]; str(env, b, s, sizeof s); LOG(#name "(%s, %s)", a ? "true" : "false", s); }

VOID0(NativeFunction, FirstInit)
JNIEXPORT jint JNICALL Java_com_cyvilor_NativeFunction_GetGameWidth(JNIEnv *env, jclass c) { LOG("GetGameWidth() = %d", width); return width; }
JNIEXPORT jint JNICALL Java_com_cyvilor_NativeFunction_GetGameHeight(JNIEnv *env, jclass c) { LOG("GetGameHeight() = %d", height); return height; }
VOID0(NativeFunction, nativeInit)
VOID0(NativeFunction, nativeRender)
VOID0(NativeFunction, nativeDone)
VOID0(NativeFunction, nativeDestroyClet)
VOID0(NativeFunction, nativePauseClet)
VOID0(NativeFunction, nativeResumeClet)
VOID0(NativeFunction, nativePauseAudio)
VOID0(NativeFunction, nativeResumeAudio)
VOID0(NativeFunction, nativeInvaildateAllTexture)
FN(NativeFunction, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { LOG("nativeResize(%d, %d)", w, h); }
FN(NativeFunction, nativeSetDeviceResolution)(JNIEnv *env, jclass c, jint w, jint h)
{
	width = w;
	height = h;
	LOG("nativeSetDeviceResolution(%d, %d)", w, h);
}
FN(NativeFunction, nativeHandleEvent)(JNIEnv *env, jclass c, jint type, jint a1, jint a2, jint a3, jint a4)
{
	LOG("nativeHandleEvent(%d, %d, %d, %d, %d)", type, a1, a2, a3, a4);
}
INT1(NativeFunction, nativeKSPayResult)
INT1(NativeFunction, nativeBoKuResult)
INT1(NativeFunction, nativeCyvilorCerficationResult)
BOOLSTR(NativeFunction, nativeSMSSendResult)
BOOLSTR(NativeFunction, nativeLMSSendResult)
STR1(NativeFunction, nativeSetPackageSourcePath)
STR1(NativeFunction, nativeSetPrivateInternalDocumentDirectory)
STR1(NativeFunction, nativeSetExternalResourceDirectory)
STR1(NativeFunction, nativeSetPublicExternalSharedDirectory)
STR1(NativeFunction, nativeSetExternalRootDirectory)

FN(Addon, nativeInitComplete)(JNIEnv *env, jclass c, jboolean ok, jobject user)
{
	LOG("nativeInitComplete(%s, %s)", ok ? "true" : "false", user ? "UserData" : "null");
}
FN(Addon, nativeAddressListResult)(JNIEnv *env, jclass c, jboolean ok, jobjectArray users)
{
	LOG("nativeAddressListResult(%s, %d users)", ok ? "true" : "false", users ? (*env)->GetArrayLength(env, users) : -1);
}
BOOL1(Addon, nativeGameInfoResult)
BOOL1(Addon, nativeSetPushBlockResult)
BOOLSTR(Addon, nativeSMSResult)
BOOLSTR(Addon, nativePushResult)
BOOLSTR(Addon, nativeRegistMyPushIdResult)
BOOLSTR(Addon, nativeGetMyPushIdResult)

FN(notification_CyvilorGCMIntentService, nativeCallbackPushEvent)(JNIEnv *env, jclass c, jint type, jstring id)
{
	char s[1024];
	str(env, id, s, sizeof s);
	LOG("nativeCallbackPushEvent(%d, %s)", type, s);
}
FN(notification_CyvilorGCMIntentService, nativePushRegister)(JNIEnv *env, jclass c, jstring mac, jstring app, jstring key)
{
	char a[256], b[256], k[1024];
	str(env, mac, a, sizeof a);
	str(env, app, b, sizeof b);
	str(env, key, k, sizeof k);
	LOG("nativePushRegister(%s, %s, %s)", a, b, k);
}
