/*
 * libFreeSky: the native part of the FreeSky basic plug-in.
 *
 *   BasicMid.j2nGetMID / j2nSetNetBytes   mid file and mid request / answer
 *   BasicDevice.isA                       emulator check
 *   BasicAppInfo.doAsset / getA..getE     ids from the "freesky" asset
 *   BasicLBSReport.j2nReport              LBS report body
 *
 * JSON, Base64 and the FsSdkToolsAct coding are done by calling back into Java (org.json,
 * java.util.Base64, FsSdkToolsAct); FindClass resolves through the loader of the class that
 * declares the native. A Java exception is cleared and the native falls back to 0 or "".
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STR "Ljava/lang/String;"
#define JSON "org/json/JSONObject"
#define OBJ "Ljava/lang/Object;"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *mid_path;          /* the mid file of the last j2nGetMID */
static jint asset[5];           /* chnId, appId, pChnId, pAppId, afid (getA..getE) */
static const char *const ASSET_KEYS[5] = { "chnId", "appId", "pChnId", "pAppId", "afid" };

/* clears a pending Java exception; 1 when there was one */
static int thrown(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

static jstring str_field(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID f;

	if (obj == NULL)
		return NULL;
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, STR);
	return thrown(env) ? NULL : (*env)->GetObjectField(env, obj, f);
}

static jint int_field(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID f;

	if (obj == NULL)
		return 0;
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	return thrown(env) ? 0 : (*env)->GetIntField(env, obj, f);
}

static jfloat float_field(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID f;

	if (obj == NULL)
		return 0;
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "F");
	return thrown(env) ? 0 : (*env)->GetFloatField(env, obj, f);
}

/* new JSONObject(text), or new JSONObject() for NULL text; NULL on failure */
static jobject json_new(JNIEnv *env, jstring text)
{
	jclass c = (*env)->FindClass(env, JSON);
	jmethodID m;
	jobject o;

	if (thrown(env))
		return NULL;
	m = (*env)->GetMethodID(env, c, "<init>", text ? "(" STR ")V" : "()V");
	o = text ? (*env)->NewObject(env, c, m, text) : (*env)->NewObject(env, c, m);
	return thrown(env) ? NULL : o;
}

static jint json_int(JNIEnv *env, jobject json, const char *key)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, json), "optInt", "(" STR ")I");
	jint v = (*env)->CallIntMethod(env, json, m, (*env)->NewStringUTF(env, key));

	return thrown(env) ? 0 : v;
}

/* json.put(key, value), the put whose value type is sig: "I" (jint), "D" (jdouble) or OBJ */
static void put(JNIEnv *env, jobject json, const char *key, const char *sig, ...)
{
	char full[64];
	jvalue args[2];
	va_list ap;

	va_start(ap, sig);
	if (*sig == 'I')
		args[1].i = va_arg(ap, jint);
	else if (*sig == 'D')
		args[1].d = va_arg(ap, jdouble);
	else
		args[1].l = va_arg(ap, jobject);
	va_end(ap);
	snprintf(full, sizeof full, "(" STR "%s)L" JSON ";", sig);
	args[0].l = (*env)->NewStringUTF(env, key);
	(*env)->CallObjectMethodA(env, json,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, json), "put", full), args);
	thrown(env);
}

/* json.toString(); NULL on failure */
static jstring json_text(JNIEnv *env, jobject json)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, json), "toString", "()" STR);
	jstring s = (*env)->CallObjectMethod(env, json, m);

	return thrown(env) ? NULL : s;
}

/* json.toString().getBytes() (as BasicReport.buildReportBody does); NULL on failure */
static jbyteArray json_bytes(JNIEnv *env, jobject json)
{
	jstring s = json_text(env, json);
	jmethodID m;
	jbyteArray b;

	if (s == NULL)
		return NULL;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "()[B");
	b = (*env)->CallObjectMethod(env, s, m);
	return thrown(env) ? NULL : b;
}

/* FsSdkToolsAct.<name>(data); NULL on failure */
static jstring tools(JNIEnv *env, const char *name, jbyteArray data)
{
	jclass c = (*env)->FindClass(env, "com/mellario/freesky/plug/action/FsSdkToolsAct");
	jmethodID m;
	jstring r;

	if (thrown(env) || data == NULL)
		return NULL;
	m = (*env)->GetStaticMethodID(env, c, name, "([B)" STR);
	r = (*env)->CallStaticObjectMethod(env, c, m, data);
	return thrown(env) ? NULL : r;
}

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicMid_j2nGetMID(JNIEnv *env, jobject thiz,
		jobject device, jstring path)
{
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	jint mid = 0;
	jobject json;
	jmethodID cb;
	jstring request;
	FILE *f;

	pthread_mutex_lock(&lock);
	free(mid_path);
	mid_path = p ? strdup(p) : NULL;
	pthread_mutex_unlock(&lock);
	if (p != NULL) {
		f = fopen(p, "r");
		if (f != NULL) {
			if (fscanf(f, "%d", &mid) != 1)
				mid = 0;
			fclose(f);
		}
		(*env)->ReleaseStringUTFChars(env, path, p);
	}
	if (mid > 0)
		return mid;

	/* the mid request */
	json = json_new(env, NULL);
	if (json == NULL)
		return 0;
	put(env, json, "imei", OBJ, str_field(env, device, "IMEI"));
	put(env, json, "imsi", OBJ, str_field(env, device, "IMSI"));
	put(env, json, "mac", OBJ, str_field(env, device, "MAC"));
	put(env, json, "model", OBJ, str_field(env, device, "model"));
	put(env, json, "manufactory", OBJ, str_field(env, device, "manufactory"));
	put(env, json, "sdkVersion", "I", int_field(env, device, "sdkVersion"));
	request = json_text(env, json);
	if (request == NULL)
		return 0;
	cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "n2jSetRequestBytes", "(" STR ")V");
	(*env)->CallVoidMethod(env, thiz, cb, request);
	thrown(env);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicMid_j2nSetNetBytes(JNIEnv *env, jobject thiz,
		jstring response)
{
	jobject json = response ? json_new(env, response) : NULL;
	jint mid = json ? json_int(env, json, "mid") : 0;
	FILE *f;

	if (mid <= 0)
		return 0;
	pthread_mutex_lock(&lock);
	f = mid_path ? fopen(mid_path, "w") : NULL;
	if (f != NULL) {
		fprintf(f, "%d", (int) mid);
		fclose(f);
	}
	pthread_mutex_unlock(&lock);
	return mid;
}

/* whether the device's String field holds "sdk", "emulator" or "generic" in any case */
static int emulated(JNIEnv *env, jobject device, const char *name)
{
	jstring s = str_field(env, device, name);
	const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *low, *c;
	int hit;

	if (u == NULL)
		return 0;
	low = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	if (low == NULL)
		return 0;
	for (c = low; *c; c++)
		*c = (char) tolower((unsigned char) *c);
	hit = strstr(low, "sdk") || strstr(low, "emulator") || strstr(low, "generic");
	free(low);
	return hit;
}

JNIEXPORT jboolean JNICALL
Java_com_mellario_freesky_plug_action_BasicDevice_isA(JNIEnv *env, jobject thiz, jobject device)
{
	return emulated(env, device, "model") || emulated(env, device, "manufactory");
}

/* the asset: Base64, then FsSdkToolsAct.C, then JSON (as BasicPlugin.getUsrField reads it) */
JNIEXPORT void JNICALL
Java_com_mellario_freesky_plug_action_BasicAppInfo_doAsset(JNIEnv *env, jobject thiz,
		jstring text)
{
	jint v[5] = { 0, 0, 0, 0, 0 };
	jclass c = (*env)->FindClass(env, "java/util/Base64");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "getMimeDecoder", "()Ljava/util/Base64$Decoder;");
	jobject decoder = (*env)->CallStaticObjectMethod(env, c, m);
	jbyteArray bytes;
	jstring plain;
	jobject json;
	int k;

	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, decoder), "decode", "(" STR ")[B");
	bytes = text ? (*env)->CallObjectMethod(env, decoder, m, text) : NULL;
	plain = thrown(env) ? NULL : tools(env, "C", bytes);
	json = plain ? json_new(env, plain) : NULL;
	for (k = 0; json != NULL && k < 5; k++)
		v[k] = json_int(env, json, ASSET_KEYS[k]);
	pthread_mutex_lock(&lock);
	memcpy(asset, v, sizeof asset);
	pthread_mutex_unlock(&lock);
}

/* getA..getE: the kept asset values */
#define ASSET_GETTER(name, k) \
	JNIEXPORT jint JNICALL Java_com_mellario_freesky_plug_action_BasicAppInfo_##name(JNIEnv *env, jobject thiz) \
	{ \
		jint v; \
		pthread_mutex_lock(&lock); \
		v = asset[k]; \
		pthread_mutex_unlock(&lock); \
		return v; \
	}
ASSET_GETTER(getA, 0)
ASSET_GETTER(getB, 1)
ASSET_GETTER(getC, 2)
ASSET_GETTER(getD, 3)
ASSET_GETTER(getE, 4)

/* FsSdkToolsAct.encode of the report JSON; the lbs fields are 0 when lbs is null */
JNIEXPORT jstring JNICALL
Java_com_mellario_freesky_plug_action_BasicLBSReport_j2nReport(JNIEnv *env, jobject thiz,
		jint mid, jobject device, jobject lbs)
{
	jobject json = json_new(env, NULL);
	jstring out = NULL;

	if (json != NULL) {
		put(env, json, "proVer", "I", 1004);
		put(env, json, "mid", "I", mid);
		put(env, json, "netType", "I", int_field(env, device, "netType"));
		put(env, json, "imei", OBJ, str_field(env, device, "IMEI"));
		put(env, json, "imsi", OBJ, str_field(env, device, "IMSI"));
		put(env, json, "lac", "I", int_field(env, lbs, "mLOC"));
		put(env, json, "mcc", "I", int_field(env, lbs, "mMCC"));
		put(env, json, "mnc", "I", int_field(env, lbs, "mMNC"));
		put(env, json, "cid", "I", int_field(env, lbs, "mCID"));
		put(env, json, "lat", "D", float_field(env, lbs, "mLatit"));
		put(env, json, "lng", "D", float_field(env, lbs, "mLongi"));
		out = tools(env, "encode", json_bytes(env, json));
	}
	return out ? out : (*env)->NewStringUTF(env, "");
}
