/*
 * libvorbis (the app's): JNI side of com.selvodex.atr.Vorbis, over the system libvorbisenc,
 * libvorbis and libogg. The Java API is static, so the encoder and the decoder are
 * process-global. Only the methods that the app calls have a body.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <vorbis/vorbisenc.h>
#include "pend.h"

#define FN(name) Java_com_selvodex_atr_Vorbis_##name

/* encoder */
static int enc_on = 0;
static int enc_eos = 0;
static vorbis_info ei;
static vorbis_comment ec;
static vorbis_dsp_state ed;
static vorbis_block eb;
static ogg_stream_state eo;

/* decoder */
static int dec_on = 0;
static int dec_stream = 0;		/* ds holds the first logical stream */
static int dec_hdr = 0;			/* header packets read, 3 = ready */
static ogg_sync_state dy;
static ogg_stream_state ds;
static vorbis_info di;
static vorbis_comment dc;
static vorbis_dsp_state dd;
static vorbis_block db;

static int pend_put(const unsigned char *p, long n)
{
	if (!pend_grow(n)) {
		return 0;
	}
	memcpy(pend + pend_len, p, n);
	pend_len += n;
	return 1;
}

static void put_page(ogg_page *og)
{
	pend_put(og->header, og->header_len);
	pend_put(og->body, og->body_len);
}

/* Encodes whatever blocks are ready and queues the finished pages. */
static void enc_drain(int flush)
{
	ogg_packet op;
	ogg_page og;

	while (vorbis_analysis_blockout(&ed, &eb) == 1) {
		vorbis_analysis(&eb, NULL);
		vorbis_bitrate_addblock(&eb);
		while (vorbis_bitrate_flushpacket(&ed, &op) == 1) {
			ogg_stream_packetin(&eo, &op);
			/* pages of about 2 KB (libogg's default is 4 KB): OggFileIO.Seek jumps to a
			 * byte offset and the decoder resumes at the next page */
			while (ogg_stream_pageout_fill(&eo, &og, 2048) > 0) {
				put_page(&og);
			}
		}
	}
	if (flush) {
		while (ogg_stream_flush(&eo, &og) > 0) {
			put_page(&og);
		}
	}
}

static void enc_free(void)
{
	if (enc_on) {
		ogg_stream_clear(&eo);
		vorbis_block_clear(&eb);
		vorbis_dsp_clear(&ed);
		vorbis_comment_clear(&ec);
		vorbis_info_clear(&ei);
		enc_on = 0;
	}
	pend_free();
}

/*
 * VorbisInit(sample rate, channels, bit rate in bit/s). Returns 0,
 * or libvorbisenc's error (< 0) when it refuses the combination.
 * The bit rate is managed with maximum = nominal = minimum = the rate: the identification header
 * (alone on the first page, bytes 44..47 of the file) carries it as the maximum, and since
 * OggFileIO takes durations and seek offsets from file bytes * 8 / that rate, the stream keeps to
 * it even through silence (without the minimum, 10 s of silence came to about 0.5 s of bytes).
 */
JNIEXPORT jint JNICALL FN(VorbisInit)(JNIEnv *env, jclass cls, jint rate, jint channels, jint bitrate)
{
	static int serial = 0;
	ogg_packet id, comm, code;
	int ret;

	enc_free();
	if (channels < 1) {
		channels = 1;
	}
	vorbis_info_init(&ei);
	ret = vorbis_encode_init(&ei, channels, rate, bitrate, bitrate, bitrate);
	if (ret != 0) {
		vorbis_info_clear(&ei);
		return (ret < 0) ? ret : -1;
	}
	vorbis_comment_init(&ec);
	vorbis_analysis_init(&ed, &ei);
	vorbis_block_init(&ed, &eb);
	serial += (int)time(NULL) ^ (int)clock();	/* any number will do; differs per stream */
	ogg_stream_init(&eo, serial);
	enc_on = 1;
	enc_eos = 0;

	/* libogg puts the first packet alone on the first page; the other two follow */
	vorbis_analysis_headerout(&ed, &ec, &id, &comm, &code);
	ogg_stream_packetin(&eo, &id);
	ogg_stream_packetin(&eo, &comm);
	ogg_stream_packetin(&eo, &code);
	enc_drain(1);
	return 0;
}

JNIEXPORT jint JNICALL FN(EncodeBufferMono)(JNIEnv *env, jclass cls, jshortArray pcm, jint n, jbyteArray out, jint avail)
{
	float **buf;
	jshort *p;
	int i, c;

	if (!enc_on || pcm == NULL) {
		return -1;
	}
	if (n > (*env)->GetArrayLength(env, pcm)) {
		n = (*env)->GetArrayLength(env, pcm);
	}
	/* n == 0 must not reach vorbis_analysis_wrote: that would end the stream */
	if (n > 0 && !enc_eos) {
		p = (*env)->GetShortArrayElements(env, pcm, NULL);
		if (p == NULL) {
			return -1;
		}
		buf = vorbis_analysis_buffer(&ed, n);
		for (i = 0; i < n; i++) {
			buf[0][i] = p[i] / 32768.0f;
		}
		for (c = 1; c < ei.channels; c++) {
			memcpy(buf[c], buf[0], n * sizeof(float));
		}
		(*env)->ReleaseShortArrayElements(env, pcm, p, JNI_ABORT);
		vorbis_analysis_wrote(&ed, n);
		enc_drain(0);
	}
	return pend_take(env, out, avail);
}

JNIEXPORT jint JNICALL FN(EncodeFlush)(JNIEnv *env, jclass cls, jbyteArray out, jint avail)
{
	if (enc_on && !enc_eos) {
		vorbis_analysis_wrote(&ed, 0);
		enc_drain(1);
		enc_eos = 1;
	}
	return pend_take(env, out, avail);
}

JNIEXPORT void JNICALL FN(VorbisClose)(JNIEnv *env, jclass cls)
{
	enc_free();
}

JNIEXPORT void JNICALL FN(DecodeExit)(JNIEnv *env, jclass cls)
{
	if (!dec_on) {
		return;
	}
	if (dec_hdr >= 3) {
		vorbis_block_clear(&db);
		vorbis_dsp_clear(&dd);
	}
	if (dec_stream) {
		ogg_stream_clear(&ds);
	}
	vorbis_comment_clear(&dc);
	vorbis_info_clear(&di);
	ogg_sync_clear(&dy);
	dec_on = 0;
}

JNIEXPORT void JNICALL FN(DecodeInit)(JNIEnv *env, jclass cls)
{
	FN(DecodeExit)(env, cls);
	ogg_sync_init(&dy);
	vorbis_info_init(&di);
	vorbis_comment_init(&dc);
	dec_stream = 0;
	dec_hdr = 0;
	dec_on = 1;
}

static short to_short(float v)
{
	v *= 32768.0f;
	if (v >= 32767.0f) {
		return 32767;
	}
	if (v <= -32768.0f) {
		return -32768;
	}
	return (short)((v < 0) ? (v - 0.5f) : (v + 0.5f));
}

/*
 * Feeds the bytes to the Ogg sync layer, reads the three headers (returning 0 meanwhile), then
 * decodes every complete packet. Writes at most as many samples as l (and r) hold; what does not
 * fit stays in the decoder for the next call. A hole in the stream (the reader jumped to some
 * byte offset) is skipped. Returns samples per channel, or < 0 when the stream is not Vorbis.
 */
JNIEXPORT jint JNICALL FN(DecodeBuffer)(JNIEnv *env, jclass cls, jbyteArray in, jint len, jintArray head, jshortArray l, jshortArray r)
{
	ogg_page og;
	ogg_packet op;
	float **pcm;
	jshort *pl = NULL, *pr = NULL;
	int cap, total = 0, err = 0, n, i, ret;

	if (!dec_on || l == NULL) {
		return -1;
	}
	if (r != NULL && (*env)->IsSameObject(env, l, r)) {
		r = NULL;
	}
	cap = (*env)->GetArrayLength(env, l);
	if (r != NULL && (*env)->GetArrayLength(env, r) < cap) {
		cap = (*env)->GetArrayLength(env, r);
	}
	if (in != NULL && len > 0) {
		if (len > (*env)->GetArrayLength(env, in)) {
			len = (*env)->GetArrayLength(env, in);
		}
		(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *)ogg_sync_buffer(&dy, len));
		ogg_sync_wrote(&dy, len);
	}

	for (;;) {
		if (dec_hdr >= 3) {
			n = vorbis_synthesis_pcmout(&dd, &pcm);
			if (n > 0) {
				if (n > cap - total) {
					n = cap - total;
				}
				if (n <= 0) {
					break;
				}
				if (pl == NULL) {
					pl = (*env)->GetShortArrayElements(env, l, NULL);
					if (r != NULL) {
						pr = (*env)->GetShortArrayElements(env, r, NULL);
					}
					if (pl == NULL || (r != NULL && pr == NULL)) {
						err = -1;
						break;
					}
				}
				for (i = 0; i < n; i++) {
					pl[total + i] = to_short(pcm[0][i]);
				}
				if (pr != NULL) {
					float *src = (di.channels > 1) ? pcm[1] : pcm[0];
					for (i = 0; i < n; i++) {
						pr[total + i] = to_short(src[i]);
					}
				}
				vorbis_synthesis_read(&dd, n);
				total += n;
				continue;
			}
		}
		if (dec_stream) {
			ret = ogg_stream_packetout(&ds, &op);
			if (ret > 0) {
				if (dec_hdr < 3) {
					if (vorbis_synthesis_headerin(&di, &dc, &op) < 0) {
						err = -2;
						break;
					}
					if (++dec_hdr == 3) {
						vorbis_synthesis_init(&dd, &di);
						vorbis_block_init(&dd, &db);
					}
				}
				else if (vorbis_synthesis(&db, &op) == 0) {
					vorbis_synthesis_blockin(&dd, &db);
				}
				/* else: not an audio packet (the headers again after a seek to 0): skip */
				continue;
			}
			if (ret < 0) {
				/* a hole: start the overlap over at the next packet */
				if (dec_hdr >= 3) {
					vorbis_synthesis_restart(&dd);
				}
				continue;
			}
		}
		ret = ogg_sync_pageout(&dy, &og);
		if (ret == 0) {
			break;
		}
		if (ret < 0) {
			continue;	/* bytes skipped to the next page */
		}
		if (!dec_stream) {
			if (!ogg_page_bos(&og)) {
				continue;
			}
			ogg_stream_init(&ds, ogg_page_serialno(&og));
			dec_stream = 1;
		}
		ogg_stream_pagein(&ds, &og);	/* pages of another stream are refused: ignored */
	}

	if (pl != NULL) {
		(*env)->ReleaseShortArrayElements(env, l, pl, 0);
	}
	if (pr != NULL) {
		(*env)->ReleaseShortArrayElements(env, r, pr, 0);
	}
	/* head[0] stays 0 until the headers are read: OggFileIO reuses its array after DecodeInit */
	if (head != NULL && (*env)->GetArrayLength(env, head) >= 4) {
		jint h[4] = {0, 0, 0, 0};
		if (dec_hdr >= 3) {
			h[0] = 1;
			h[1] = di.channels;
			h[2] = (jint)di.rate;
			h[3] = (jint)(di.bitrate_upper > 0 ? di.bitrate_upper : di.bitrate_nominal) / 1000;
		}
		(*env)->SetIntArrayRegion(env, head, 0, (dec_hdr >= 3) ? 4 : 1, h);
	}
	if (err < 0 && total == 0) {
		return err;
	}
	return total;
}
