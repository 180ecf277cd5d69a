/*
 * liblame: JNI side of com.selvodex.atr.Lame, over the system libmp3lame.
 * The Java API is static, so the encoder and the decoder are process-global.
 * Only the methods that the app calls have a body.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>
#include "pend.h"

#define FN(name) Java_com_selvodex_atr_Lame_##name

/* encoder */
static lame_global_flags *gf = NULL;

/* decoder */
static hip_t hip = NULL;
static int dec_frames = 0;		/* frames decoded since DecodeInit */
static int head_ok = 0;			/* a frame header has been seen */
static int head_ch, head_rate, head_kbps;
static short *dec_l = NULL;		/* decoded samples that did not fit the caller's arrays yet */
static short *dec_r = NULL;
static int dec_len = 0;
static int dec_cap = 0;

static void quiet(const char *format, va_list ap)
{
	(void)format;
	(void)ap;
}

JNIEXPORT jint JNICALL FN(LameInit)(JNIEnv *env, jclass cls)
{
	if (gf != NULL) {
		lame_close(gf);
	}
	pend_len = 0;
	gf = lame_init();
	if (gf == NULL) {
		return 0;
	}
	/* No Info/Xing frame and no ID3 tag: a file appended to by a later session stays one
	 * plain stream of frames that decodes whole. */
	lame_set_bWriteVbrTag(gf, 0);
	lame_set_write_id3tag_automatic(gf, 0);
	return 1;
}

JNIEXPORT jint JNICALL FN(SetInSampleRate)(JNIEnv *env, jclass cls, jint rate)
{
	return (gf != NULL) ? lame_set_in_samplerate(gf, rate) : -1;
}

JNIEXPORT jint JNICALL FN(SetOutSampleRate)(JNIEnv *env, jclass cls, jint rate)
{
	return (gf != NULL) ? lame_set_out_samplerate(gf, rate) : -1;
}

JNIEXPORT jint JNICALL FN(SetNumChannels)(JNIEnv *env, jclass cls, jint ch)
{
	return (gf != NULL) ? lame_set_num_channels(gf, ch) : -1;
}

JNIEXPORT jint JNICALL FN(SetQyality)(JNIEnv *env, jclass cls, jint quality)
{
	return (gf != NULL) ? lame_set_quality(gf, quality) : -1;
}

JNIEXPORT jint JNICALL FN(SetBrate)(JNIEnv *env, jclass cls, jint brate)
{
	return (gf != NULL) ? lame_set_brate(gf, brate) : -1;
}

JNIEXPORT jint JNICALL FN(InitParams)(JNIEnv *env, jclass cls)
{
	return (gf != NULL) ? lame_init_params(gf) : -1;
}

JNIEXPORT jint JNICALL FN(EncodeBufferMono)(JNIEnv *env, jclass cls, jshortArray pcm, jint n, jbyteArray out, jint size)
{
	jshort *p;
	int need, ret;

	if (gf == NULL || pcm == NULL) {
		return -1;
	}
	if (n > (*env)->GetArrayLength(env, pcm)) {
		n = (*env)->GetArrayLength(env, pcm);
	}
	if (n > 0) {
		/* the worst case that lame documents: 1.25 * samples + 7200 */
		need = n + n / 4 + 7200;
		if (!pend_grow(need)) {
			return -1;
		}
		p = (*env)->GetShortArrayElements(env, pcm, NULL);
		if (p == NULL) {
			return -1;
		}
		ret = lame_encode_buffer(gf, p, p, n, pend + pend_len, need);
		(*env)->ReleaseShortArrayElements(env, pcm, p, JNI_ABORT);
		if (ret < 0) {
			return ret;
		}
		pend_len += ret;
	}
	return pend_take(env, out, size);
}

JNIEXPORT jint JNICALL FN(EncodeFlush)(JNIEnv *env, jclass cls, jbyteArray out, jint size)
{
	int ret;

	if (gf == NULL) {
		return 0;
	}
	if (!pend_grow(7200 + 1152 * 2)) {
		return -1;
	}
	ret = lame_encode_flush(gf, pend + pend_len, 7200 + 1152 * 2);
	if (ret > 0) {
		pend_len += ret;
	}
	return pend_take(env, out, size);
}

JNIEXPORT void JNICALL FN(LameClose)(JNIEnv *env, jclass cls)
{
	if (gf != NULL) {
		lame_close(gf);
		gf = NULL;
	}
	pend_free();
}

static void hip_open(void)
{
	hip = hip_decode_init();
	if (hip != NULL) {
		hip_set_errorf(hip, quiet);
		hip_set_debugf(hip, quiet);
		hip_set_msgf(hip, quiet);
	}
}

JNIEXPORT void JNICALL FN(DecodeExit)(JNIEnv *env, jclass cls)
{
	if (hip != NULL) {
		hip_decode_exit(hip);
		hip = NULL;
	}
	free(dec_l);
	free(dec_r);
	dec_l = dec_r = NULL;
	dec_len = dec_cap = 0;
	dec_frames = 0;
	head_ok = 0;
}

JNIEXPORT void JNICALL FN(DecodeInit)(JNIEnv *env, jclass cls)
{
	FN(DecodeExit)(env, cls);
	hip_open();
}

/* Keeps a decoded frame for the next call. */
static int dec_keep(const short *l, const short *r, int n)
{
	short *pl, *pr;
	int cap;

	if (dec_len + n > dec_cap) {
		cap = (dec_len + n) * 2;
		pl = realloc(dec_l, cap * sizeof(short));
		if (pl == NULL) {
			return 0;
		}
		dec_l = pl;
		pr = realloc(dec_r, cap * sizeof(short));
		if (pr == NULL) {
			return 0;
		}
		dec_r = pr;
		dec_cap = cap;
	}
	memcpy(dec_l + dec_len, l, n * sizeof(short));
	memcpy(dec_r + dec_len, r, n * sizeof(short));
	dec_len += n;
	return 1;
}

/*
 * Decodes every complete frame in the bytes given (and in what earlier calls left), writes at
 * most as many samples as l (and r) hold and keeps the rest for the next call. Returns the
 * samples per channel written, 0 while more input is needed, -1 on a hard error.
 */
JNIEXPORT jint JNICALL FN(DecodeBuffer)(JNIEnv *env, jclass cls, jbyteArray in, jint len, jintArray head, jshortArray l, jshortArray r)
{
	static short fl[4608], fr[4608];
	mp3data_struct mp3data;
	jbyte *buf = NULL;
	int cap, total = 0, n, k, first = 1, err = 0;

	if (hip == NULL || l == NULL) {
		return -1;
	}
	cap = (*env)->GetArrayLength(env, l);
	if (r != NULL && (*env)->GetArrayLength(env, r) < cap) {
		cap = (*env)->GetArrayLength(env, r);
	}
	if (in == NULL || len < 0) {
		len = 0;
	}
	if (len > 0 && len > (*env)->GetArrayLength(env, in)) {
		len = (*env)->GetArrayLength(env, in);
	}

	/* first what the last call could not hand over */
	if (dec_len > 0) {
		k = (dec_len < cap) ? dec_len : cap;
		(*env)->SetShortArrayRegion(env, l, 0, k, dec_l);
		if (r != NULL) {
			(*env)->SetShortArrayRegion(env, r, 0, k, dec_r);
		}
		memmove(dec_l, dec_l + k, (dec_len - k) * sizeof(short));
		memmove(dec_r, dec_r + k, (dec_len - k) * sizeof(short));
		dec_len -= k;
		total = k;
	}

	if (len > 0) {
		buf = (*env)->GetByteArrayElements(env, in, NULL);
		if (buf == NULL) {
			return -1;
		}
	}
	/* hip takes the bytes with the first call (which may give no frame even when it has
	 * complete ones), then gives one frame per call with len 0 until it gives 0 */
	for (;; first = 0) {
		memset(&mp3data, 0, sizeof(mp3data));
		n = hip_decode1_headers(hip, (unsigned char *)buf, first ? len : 0, fl, fr, &mp3data);
		if (mp3data.header_parsed && !head_ok) {
			/* only the first frame's bit rate is its header's; later hip reports one
			 * computed from the size of the frame before */
			head_ok = 1;
			head_ch = mp3data.stereo;
			head_rate = mp3data.samplerate;
			head_kbps = mp3data.bitrate;
		}
		if (n < 0) {
			if (dec_frames == 0) {
				err = 1;
			}
			else {
				/* a damaged or cut frame (after a seek): start the decoder over, it syncs
				 * again on the next header */
				hip_decode_exit(hip);
				hip_open();
				if (hip == NULL) {
					err = 1;
				}
			}
			break;
		}
		if (n == 0) {
			if (first) {
				continue;
			}
			break;
		}
		dec_frames++;
		if (head_ch < 2) {
			memcpy(fr, fl, n * sizeof(short));
		}
		k = cap - total;
		if (k > n) {
			k = n;
		}
		if (k > 0) {
			(*env)->SetShortArrayRegion(env, l, total, k, fl);
			if (r != NULL) {
				(*env)->SetShortArrayRegion(env, r, total, k, fr);
			}
			total += k;
		}
		if (k < n && !dec_keep(fl + k, fr + k, n - k)) {
			err = 1;
			break;
		}
	}
	if (buf != NULL) {
		(*env)->ReleaseByteArrayElements(env, in, buf, JNI_ABORT);
	}

	/* head[0] stays 0 until a frame header is known */
	if (head != NULL && (*env)->GetArrayLength(env, head) >= 4) {
		jint h[4] = {0, 0, 0, 0};
		if (head_ok) {
			h[0] = 1;
			h[1] = head_ch;
			h[2] = head_rate;
			h[3] = head_kbps;
		}
		(*env)->SetIntArrayRegion(env, head, 0, head_ok ? 4 : 1, h);
	}
	if (err && total == 0) {
		return -1;
	}
	return total;
}
