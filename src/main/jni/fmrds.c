/*
 * The native side of FMmoduleLib: the tuner commands, over the FM chip that fmdev.h reaches, and
 * the decoding of RDS groups as IEC 62106 sets it out. Frequencies are in kHz.
 */
#include <jni.h>
#include <string.h>
#include "fmdev.h"

#define FN(name) JNICALL Java_ca_gc_crc_libfmrds_FMmoduleLib_##name

static const int band_low[] = { 0, 87500, 76000, 76000 };
static const int band_high[] = { 0, 108000, 108000, 90000 };

static int radio_open, band = 1, spacing = 200, channel;

/* RDS data of the tuned station */
static int pi, ps_segments, rt_flag = -1, rt_size = 64, rtp_group = -1;
static jchar ps[8], rt[64];
static char rt_received[64];
static int toggle_bit, tag_code[2], tag_start[2], tag_length[2];

static void clear_rds(void)
{
	pi = ps_segments = toggle_bit = tag_code[0] = tag_code[1] = 0;
	rt_flag = rtp_group = -1;
	memset(rt_received, 0, sizeof rt_received);
}

static void decode(const unsigned char *g)
{
	int b = g[2] << 8 | g[3], c = g[4] << 8 | g[5], d = g[6] << 8 | g[7];
	int type = b >> 11;	/* group type * 2 + version */
	int i, n, segment;

	pi = g[0] << 8 | g[1];
	if (type >> 1 == 0) {
		segment = b & 3;
		ps[2 * segment] = g[6];
		ps[2 * segment + 1] = g[7];
		ps_segments |= 1 << segment;
	} else if (type >> 1 == 2) {
		n = type & 1 ? 2 : 4;
		segment = b & 15;
		if ((b >> 4 & 1) != rt_flag) {
			rt_flag = b >> 4 & 1;
			memset(rt_received, 0, sizeof rt_received);
		}
		rt_size = 16 * n;
		for (i = 0; i < n; i++) {
			rt[n * segment + i] = g[8 - n + i];
			rt_received[n * segment + i] = 1;
		}
	} else if (type == 6 && d == 0x4BD7) {
		rtp_group = b & 31;
	}
	if (type == rtp_group) {
		toggle_bit = b >> 4 & 1;
		tag_code[0] = (b & 7) << 3 | c >> 13;
		tag_start[0] = c >> 7 & 63;
		tag_length[0] = c >> 1 & 63;
		tag_code[1] = (c & 1) << 5 | d >> 11;
		tag_start[1] = d >> 5 & 63;
		tag_length[1] = d & 31;
	}
}

JNIEXPORT jboolean FN(openRadio)(JNIEnv *env, jobject obj)
{
	radio_open = fmdev_open();
	return radio_open;
}

JNIEXPORT jboolean FN(closeRadio)(JNIEnv *env, jobject obj)
{
	if (!radio_open)
		return JNI_FALSE;
	radio_open = 0;
	return fmdev_close();
}

JNIEXPORT jboolean FN(setBand)(JNIEnv *env, jobject obj, jint value)
{
	if (!radio_open || value < 1 || value > 3)
		return JNI_FALSE;
	band = value;
	return JNI_TRUE;
}

JNIEXPORT jboolean FN(setSpacing)(JNIEnv *env, jobject obj, jint value)
{
	if (!radio_open || (value != 200 && value != 100 && value != 50))
		return JNI_FALSE;
	spacing = value;
	return JNI_TRUE;
}

JNIEXPORT jboolean FN(setEmphasis)(JNIEnv *env, jobject obj, jint value)
{
	return radio_open && (value == 75 || value == 50) && fmdev_emphasis(value);
}

JNIEXPORT jboolean FN(setVolume)(JNIEnv *env, jobject obj, jint value)
{
	return radio_open && value >= 0 && value <= 15 && fmdev_volume(value);
}

JNIEXPORT jboolean FN(setChannel)(JNIEnv *env, jobject obj, jint frequency)
{
	if (!radio_open || frequency < band_low[band] || frequency > band_high[band])
		return JNI_FALSE;
	fmdev_tune(frequency);
	channel = frequency;
	clear_rds();
	return JNI_TRUE;
}

JNIEXPORT jint FN(seekChannel)(JNIEnv *env, jobject obj, jint direction)
{
	int step = direction > 0 ? spacing : -spacing;
	int f = channel ? channel + step : step > 0 ? band_low[band] : band_high[band];

	if (!radio_open)
		return 0;
	for (; f >= band_low[band] && f <= band_high[band]; f += step)
		if (fmdev_tune(f)) {
			channel = f;
			clear_rds();
			return f;
		}
	if (channel)
		fmdev_tune(channel);
	return 0;
}

JNIEXPORT void FN(processRDS)(JNIEnv *env, jobject obj)
{
	unsigned char group[8];

	if (radio_open && fmdev_read_group(group))
		decode(group);
}

JNIEXPORT void FN(decodeRDS)(JNIEnv *env, jobject obj, jbyteArray raw, jint byteCount)
{
	jbyte group[8];

	if (byteCount < 8)
		return;
	(*env)->GetByteArrayRegion(env, raw, 0, 8, group);
	if (!(*env)->ExceptionCheck(env))
		decode((unsigned char *)group);
}

JNIEXPORT jint FN(getPI)(JNIEnv *env, jobject obj)
{
	return pi;
}

JNIEXPORT jstring FN(getPS)(JNIEnv *env, jobject obj)
{
	return (*env)->NewString(env, ps, ps_segments == 15 ? 8 : 0);
}

JNIEXPORT jstring FN(getRT)(JNIEnv *env, jobject obj)
{
	int n = 0;

	while (n < rt_size && rt_received[n] && rt[n] != 0x0D)
		n++;
	return (*env)->NewString(env, rt, n);
}

static jstring tag(JNIEnv *env, int k)
{
	int n = 0;

	while (tag_code[k] && n <= tag_length[k] && tag_start[k] + n < 64 && rt_received[tag_start[k] + n])
		n++;
	return (*env)->NewString(env, rt + tag_start[k], n);
}

JNIEXPORT jint FN(getToggleBit)(JNIEnv *env, jobject obj)
{
	return toggle_bit;
}

JNIEXPORT jint FN(getTag1Code)(JNIEnv *env, jobject obj)
{
	return tag_code[0];
}

JNIEXPORT jint FN(getTag2Code)(JNIEnv *env, jobject obj)
{
	return tag_code[1];
}

JNIEXPORT jstring FN(getTag1)(JNIEnv *env, jobject obj)
{
	return tag(env, 0);
}

JNIEXPORT jstring FN(getTag2)(JNIEnv *env, jobject obj)
{
	return tag(env, 1);
}
