/* Native part of JniCall: a file's last status change time. */
#include <jni.h>
#include <sys/stat.h>
#include <time.h>

/* The change time of the file at path as asctime text in GMT, such as
   "Sat Dec 12 08:42:38 2026"; null when the file cannot be read. */
JNIEXPORT jstring JNICALL Java_com_RenbeRio_JniCall_getTime(JNIEnv *env,
		jclass cls, jstring path)
{
	const char *filePath = (*env)->GetStringUTFChars(env, path, NULL);
	struct stat status;
	int failed = stat(filePath, &status);
	(*env)->ReleaseStringUTFChars(env, path, filePath);
	if (failed)
		return NULL;

	struct tm gmt;
	char text[32];
	strftime(text, sizeof text, "%a %b %e %H:%M:%S %Y",
			gmtime_r(&status.st_ctime, &gmt));
	return (*env)->NewStringUTF(env, text);
}
