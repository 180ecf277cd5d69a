/*
 * libfilter: JNI side of com.selvodex.atr.Filter, the app's own signal processing.
 *
 * Player (SoundPlayerFilter): time scaling that keeps the pitch (overlap-add of segments chosen
 * by cross-correlation, WSOLA), then the FFT equalizer, then gain and clipping. Everything still
 * in progress is kept here (see SoundPlayerFilter for the one carried marker sample).
 * Recorder: the digital filter (RBJ biquads) and the volume.
 * The Java API is static; the player state and the recorder state are separate, since the two
 * run on different threads.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_selvodex_atr_Filter_##name

#define PI 3.14159265358979323846

#define MAXOUT 65520	/* SoundPlayer's MAXPCMNUM: one playback slot */

/* time scaling: segment length, overlap (crossfade) and search range, in samples */
#define TS_SEQ 1280
#define TS_OVL 256
#define TS_SEEK 512

typedef struct {
	float *d;
	int len;
	int cap;
} fifo;

static int fifo_put(fifo *f, const float *p, int n)
{
	float *q;
	int cap;

	if (n <= 0) {
		return 1;
	}
	if (f->len + n > f->cap) {
		cap = (f->len + n) * 2;
		q = realloc(f->d, cap * sizeof(float));
		if (q == NULL) {
			return 0;
		}
		f->d = q;
		f->cap = cap;
	}
	memcpy(f->d + f->len, p, n * sizeof(float));
	f->len += n;
	return 1;
}

static void fifo_drop(fifo *f, int n)
{
	if (n >= f->len) {
		f->len = 0;
		return;
	}
	if (n > 0) {
		memmove(f->d, f->d + n, (f->len - n) * sizeof(float));
		f->len -= n;
	}
}

/* FFT */
static int fft_n = 0;
static float *fft_cos = NULL;
static float *fft_sin = NULL;
static float *fft_gain = NULL;	/* gain of each bin (FftSet) */
static float *fft_re = NULL;
static float *fft_im = NULL;

/* player stages: input -> ts_in -> (time scaling) -> eq_src -> (equalizer) -> post -> out */
static fifo ts_in;		/* raw input not yet used up */
static int ts_on = 0;		/* time scaling is running: ts_mid holds a segment's tail */
static double ts_pos;		/* where the next search starts, index into ts_in */
static int ts_next;		/* where ts_mid continues in ts_in (ts_mid == ts_in[ts_next..]) */
static float ts_mid[TS_OVL];
static fifo eq_src;		/* time-scaled samples */
static fifo eq_in;		/* equalizer: samples from the next block's start */
static float *eq_tail = NULL;	/* equalized last FFTDUPLEN samples of the previous block */
static int eq_on = 0;		/* eq_tail is valid */
static int eq_dup = 0;		/* FFTDUPLEN */
static fifo post;		/* ready, before gain */
static float *tmpf = NULL;
static short *tmps = NULL;
static int tmp_cap = 0;

/* recorder filter: up to two biquads per edge */
typedef struct {
	double b0, b1, b2, a1, a2;
	double z1, z2;
} biquad;

static biquad df[4];
static int df_n = 0;

static int fft_setup(int n)
{
	int i;

	if (n < 8 || n > 65536 || (n & (n - 1)) != 0) {
		return 0;
	}
	if (n == fft_n) {
		return 1;
	}
	free(fft_cos);
	free(fft_sin);
	free(fft_gain);
	free(fft_re);
	free(fft_im);
	free(eq_tail);
	fft_cos = malloc(n / 2 * sizeof(float));
	fft_sin = malloc(n / 2 * sizeof(float));
	fft_gain = malloc(n * sizeof(float));
	fft_re = malloc(n * sizeof(float));
	fft_im = malloc(n * sizeof(float));
	eq_tail = malloc(n * sizeof(float));
	if (!fft_cos || !fft_sin || !fft_gain || !fft_re || !fft_im || !eq_tail) {
		fft_n = 0;
		return 0;
	}
	for (i = 0; i < n / 2; i++) {
		fft_cos[i] = (float)cos(2.0 * PI * i / n);
		fft_sin[i] = (float)sin(2.0 * PI * i / n);
	}
	for (i = 0; i < n; i++) {
		fft_gain[i] = 1.0f;
	}
	fft_n = n;
	eq_in.len = 0;
	eq_on = 0;
	return 1;
}

/* in-place radix-2 FFT of fft_n points; inv = 1 for the inverse (without the 1/n) */
static void fft(float *re, float *im, int inv)
{
	int n = fft_n, i, j, k, bit, len, half, step;
	float wr, wi, tr, ti;

	for (i = 1, j = 0; i < n; i++) {
		for (bit = n >> 1; j & bit; bit >>= 1) {
			j ^= bit;
		}
		j |= bit;
		if (i < j) {
			tr = re[i]; re[i] = re[j]; re[j] = tr;
			ti = im[i]; im[i] = im[j]; im[j] = ti;
		}
	}
	for (len = 2; len <= n; len <<= 1) {
		half = len >> 1;
		step = n / len;
		for (i = 0; i < n; i += len) {
			for (k = 0; k < half; k++) {
				wr = fft_cos[k * step];
				wi = inv ? fft_sin[k * step] : -fft_sin[k * step];
				tr = re[i + k + half] * wr - im[i + k + half] * wi;
				ti = re[i + k + half] * wi + im[i + k + half] * wr;
				re[i + k + half] = re[i + k] - tr;
				im[i + k + half] = im[i + k] - ti;
				re[i + k] += tr;
				im[i + k] += ti;
			}
		}
	}
}

static void player_reset(void)
{
	ts_in.len = 0;
	ts_on = 0;
	eq_src.len = 0;
	eq_in.len = 0;
	eq_on = 0;
	post.len = 0;
}

static int tmp_grow(int n)
{
	float *f;
	short *s;

	if (n <= tmp_cap) {
		return 1;
	}
	f = realloc(tmpf, n * sizeof(float));
	if (f == NULL) {
		return 0;
	}
	tmpf = f;
	s = realloc(tmps, n * sizeof(short));
	if (s == NULL) {
		return 0;
	}
	tmps = s;
	tmp_cap = n;
	return 1;
}

/*
 * Time scaling. speed is in 1/1024: each round outputs TS_SEQ - TS_OVL samples and moves the
 * input on by speed / 1024 times that. The segment that follows is searched within TS_SEEK
 * samples for the best match with the tail of the last one, and the two are crossfaded over
 * TS_OVL samples, so the waveform (and the pitch) stays whole. At speed 1024 samples pass
 * through untouched.
 */
static void ts_run(int speed, fifo *dst)
{
	float *x;
	double t = speed / 1024.0, c, e, best, sc;
	int s, off, bo, i, k;

	if (!ts_on) {
		if (speed == 1024 || ts_in.len < TS_OVL) {
			if (speed == 1024) {
				fifo_put(dst, ts_in.d, ts_in.len);
				ts_in.len = 0;
			}
			return;
		}
		/* start: the output so far ends right before ts_in[0] */
		memcpy(ts_mid, ts_in.d, TS_OVL * sizeof(float));
		ts_next = 0;
		ts_pos = 0;
		ts_on = 1;
	}
	if (speed == 1024) {
		/* stop: ts_mid is ts_in[ts_next..], so the rest follows on as it is */
		fifo_put(dst, ts_in.d + ts_next, ts_in.len - ts_next);
		ts_in.len = 0;
		ts_on = 0;
		return;
	}
	while ((int)ts_pos + TS_SEEK + TS_SEQ <= ts_in.len) {
		x = ts_in.d + (int)ts_pos;
		/* the best match of ts_mid within the search range */
		bo = 0;
		best = -1e30;
		for (off = 0; off < TS_SEEK; off++) {
			c = 0;
			e = 1e-3;
			for (i = 0; i < TS_OVL; i++) {
				c += ts_mid[i] * x[off + i];
				e += x[off + i] * x[off + i];
			}
			sc = c / sqrt(e);
			if (sc > best) {
				best = sc;
				bo = off;
			}
		}
		s = (int)ts_pos + bo;
		x = ts_in.d + s;
		if (!tmp_grow(TS_SEQ)) {
			return;
		}
		for (i = 0; i < TS_OVL; i++) {
			float w = (i + 0.5f) / TS_OVL;
			tmpf[i] = ts_mid[i] * (1.0f - w) + x[i] * w;
		}
		memcpy(tmpf + TS_OVL, x + TS_OVL, (TS_SEQ - 2 * TS_OVL) * sizeof(float));
		fifo_put(dst, tmpf, TS_SEQ - TS_OVL);
		memcpy(ts_mid, x + TS_SEQ - TS_OVL, TS_OVL * sizeof(float));
		ts_next = s + TS_SEQ - TS_OVL;
		ts_pos += t * (TS_SEQ - TS_OVL);
		/* drop what no later round can use */
		k = (int)ts_pos;
		if (k > ts_next) {
			k = ts_next;
		}
		fifo_drop(&ts_in, k);
		ts_pos -= k;
		ts_next -= k;
	}
}

/* Passes what the equalizer holds on unequalized (crossfading from its last block) and empties it. */
static void eq_flush(fifo *dst)
{
	int i, d = eq_dup;
	float w;

	if (eq_on && eq_in.len > 0) {
		if (d > eq_in.len) {
			d = eq_in.len;
		}
		for (i = 0; i < d; i++) {
			w = (i + 0.5f) / eq_dup;
			eq_in.d[i] = eq_tail[i] * (1.0f - w) + eq_in.d[i] * w;
		}
	}
	fifo_put(dst, eq_in.d, eq_in.len);
	eq_in.len = 0;
	eq_on = 0;
}

/*
 * Equalizer: blocks of fft_n samples that overlap by eq_dup. Each block goes through the FFT,
 * every bin is scaled by its FftSet gain, and back; the overlapping eq_dup samples of two
 * blocks are crossfaded.
 */
static void eq_run(fifo *dst)
{
	int n = fft_n, d = eq_dup, hop = fft_n - eq_dup, i;
	float w, scale = 1.0f / fft_n;

	while (eq_in.len >= n) {
		for (i = 0; i < n; i++) {
			fft_re[i] = eq_in.d[i];
			fft_im[i] = 0;
		}
		fft(fft_re, fft_im, 0);
		for (i = 0; i < n; i++) {
			fft_re[i] *= fft_gain[i];
			fft_im[i] *= fft_gain[i];
		}
		fft(fft_re, fft_im, 1);
		for (i = 0; i < n; i++) {
			fft_re[i] *= scale;
		}
		if (eq_on) {
			for (i = 0; i < d; i++) {
				w = (i + 0.5f) / d;
				fft_re[i] = eq_tail[i] * (1.0f - w) + fft_re[i] * w;
			}
		}
		fifo_put(dst, fft_re, hop);
		memcpy(eq_tail, fft_re + hop, d * sizeof(float));
		eq_on = 1;
		fifo_drop(&eq_in, hop);
	}
}

/* FftInit(n): an n-point FFT with flat gains; the player starts a new stream. */
JNIEXPORT void JNICALL FN(FftInit)(JNIEnv *env, jclass cls, jint n)
{
	int i;

	fft_setup(n);
	for (i = 0; i < fft_n; i++) {
		fft_gain[i] = 1.0f;
	}
	player_reset();
}

/* FftSet(gain, n): the gain of each of the n bins. */
JNIEXPORT void JNICALL FN(FftSet)(JNIEnv *env, jclass cls, jfloatArray gain, jint n)
{
	if (gain == NULL || !fft_setup(n)) {
		return;
	}
	if (n > (*env)->GetArrayLength(env, gain)) {
		n = (*env)->GetArrayLength(env, gain);
	}
	(*env)->GetFloatArrayRegion(env, gain, 0, n, fft_gain);
}

/*
 * SoundPlayerFilter(io, in, out, gain)
 * in:  io[0] samples carried at out[0..io[0]) from the last call, io[1] new samples in `in`,
 *      io[2] speed in 1/1024, io[3] equalizer type (0 off), io[4] FFT2N (FFT of
 *      1 << (FFT2N + 3) points, overlap 1 << FFT2N), io[5] 1 = the equalizer starts over (what
 *      it holds passes on unequalized; nothing is dropped).
 * out: io[1] samples ready at out[0..io[1]), io[2] their peak |sample|, io[0] = io[1] + 1.
 * Everything in progress is kept here; the one carried sample is only a marker: SoundPlayer
 * hands it back (io[0] == 1) while the stream goes on and clears it on a seek, so io[0] == 0
 * makes this drop what it holds (the audio before the seek).
 * The ready part is at most MAXOUT samples and leaves room for the marker in `out`; the rest
 * waits here for the next call.
 */
JNIEXPORT void JNICALL FN(SoundPlayerFilter)(JNIEnv *env, jclass cls, jintArray ioa, jshortArray in, jshortArray out, jfloat gain)
{
	jint io[6];
	int n, i, speed, ready, room, a, peak = 0;
	float v;

	if (ioa == NULL || out == NULL || (*env)->GetArrayLength(env, ioa) < 6) {
		return;
	}
	(*env)->GetIntArrayRegion(env, ioa, 0, 6, io);
	n = io[1];
	if (in == NULL || n < 0) {
		n = 0;
	}
	if (in != NULL && n > (*env)->GetArrayLength(env, in)) {
		n = (*env)->GetArrayLength(env, in);
	}
	speed = io[2];
	if (speed < 128) {
		speed = 128;
	}
	if (speed > 16384) {
		speed = 16384;
	}
	if (io[4] >= 0 && io[4] <= 13 && fft_n != (1 << (io[4] + 3))) {
		FN(FftInit)(env, cls, 1 << (io[4] + 3));
	}
	if (fft_n == 0) {
		FN(FftInit)(env, cls, 2048);
	}
	eq_dup = fft_n >> 3;
	if (io[4] >= 0 && io[4] <= 13) {
		eq_dup = 1 << io[4];
	}

	/* io[0] == 0: a new stream, or SoundPlayer dropped the carried marker after a seek; what
	 * is held here belongs to the old position */
	if (io[0] <= 0) {
		player_reset();
	}

	/* input */
	if (n > 0) {
		if (!tmp_grow(n)) {
			return;
		}
		(*env)->GetShortArrayRegion(env, in, 0, n, tmps);
		for (i = 0; i < n; i++) {
			tmpf[i] = tmps[i];
		}
		fifo_put(&ts_in, tmpf, n);
	}
	ts_run(speed, &eq_src);

	/* equalizer */
	if (io[5] == 1 || io[3] <= 0 || fft_n == 0) {
		eq_flush(&post);
	}
	if (io[3] > 0 && fft_n > 0) {
		fifo_put(&eq_in, eq_src.d, eq_src.len);
		eq_run(&post);
	}
	else {
		fifo_put(&post, eq_src.d, eq_src.len);
	}
	eq_src.len = 0;

	/* ready samples; one place is kept for the marker */
	room = (*env)->GetArrayLength(env, out) - 1;
	if (room > MAXOUT) {
		room = MAXOUT;
	}
	ready = (room < post.len) ? room : post.len;
	if (ready < 0) {
		ready = 0;
	}
	if (!tmp_grow(ready + 1)) {
		return;
	}
	for (i = 0; i < ready; i++) {
		v = post.d[i] * gain;
		v = (v < 0) ? v - 0.5f : v + 0.5f;
		if (v > 32767.0f) {
			v = 32767.0f;
		}
		if (v < -32768.0f) {
			v = -32768.0f;
		}
		tmps[i] = (short)v;
		a = (tmps[i] < 0) ? -tmps[i] : tmps[i];
		if (a > peak) {
			peak = a;
		}
	}
	fifo_drop(&post, ready);
	io[0] = ready;
	if (room >= 0) {
		tmps[ready] = 0;	/* the marker */
		io[0] = ready + 1;
	}
	if (io[0] > 0) {
		(*env)->SetShortArrayRegion(env, out, 0, io[0], tmps);
	}
	io[1] = ready;
	io[2] = peak;
	(*env)->SetIntArrayRegion(env, ioa, 0, 3, io);
}

/* RBJ cookbook high-pass (hp = 1) or low-pass biquad at f (fraction of the sample rate). */
static void bq_set(biquad *q, int hp, double f, double qv)
{
	double w = 2.0 * PI * f, c = cos(w), al = sin(w) / (2.0 * qv), a0 = 1.0 + al;

	if (hp) {
		q->b0 = (1.0 + c) / 2.0 / a0;
		q->b1 = -(1.0 + c) / a0;
	}
	else {
		q->b0 = (1.0 - c) / 2.0 / a0;
		q->b1 = (1.0 - c) / a0;
	}
	q->b2 = q->b0;
	q->a1 = -2.0 * c / a0;
	q->a2 = (1.0 - al) / a0;
	q->z1 = q->z2 = 0;
}

/*
 * SetDigitalFilter(idx, fa, fb): idx = preset + 4 * type.
 * preset 0 off, 1 low cut (high-pass at fa), 2 high cut (low-pass at fb), 3 voice band (both);
 * type 0 gentle (one 2nd-order Butterworth per edge, 12 dB/oct), 1 steep (4th-order Butterworth
 * as two biquads per edge, 24 dB/oct). fa, fb are corner frequency / sample rate.
 * The filter state starts over.
 */
JNIEXPORT void JNICALL FN(SetDigitalFilter)(JNIEnv *env, jclass cls, jint idx, jfloat fa, jfloat fb)
{
	static const double q1[1] = {0.70710678};
	static const double q2[2] = {0.54119610, 1.30656296};
	biquad f[4];
	const double *qs;
	int preset, nq, n = 0, i;
	double a = fa, b = fb;

	if (idx < 0) {
		idx = 0;
	}
	preset = idx & 3;
	qs = (idx >= 4) ? q2 : q1;
	nq = (idx >= 4) ? 2 : 1;
	if (!(a >= 0.0005)) {
		a = 0.0005;
	}
	if (a > 0.45) {
		a = 0.45;
	}
	if (!(b >= 0.0005)) {
		b = 0.0005;
	}
	if (b > 0.45) {
		b = 0.45;
	}
	if (preset == 1 || preset == 3) {
		for (i = 0; i < nq; i++) {
			bq_set(&f[n++], 1, a, qs[i]);
		}
	}
	if (preset == 2 || preset == 3) {
		for (i = 0; i < nq; i++) {
			bq_set(&f[n++], 0, b, qs[i]);
		}
	}
	df_n = 0;
	memcpy(df, f, n * sizeof(biquad));
	df_n = n;
}

/* RunDigitalFilter(data, n): filters data[0..n) in place; the state carries over to the next call. */
JNIEXPORT void JNICALL FN(RunDigitalFilter)(JNIEnv *env, jclass cls, jshortArray data, jint n)
{
	jshort *p;
	double x, y;
	int i, j, m = df_n;

	if (m <= 0 || data == NULL || n <= 0) {
		return;
	}
	if (n > (*env)->GetArrayLength(env, data)) {
		n = (*env)->GetArrayLength(env, data);
	}
	p = (*env)->GetShortArrayElements(env, data, NULL);
	if (p == NULL) {
		return;
	}
	for (i = 0; i < n; i++) {
		x = p[i];
		for (j = 0; j < m; j++) {
			biquad *q = &df[j];
			y = q->b0 * x + q->z1;
			q->z1 = q->b1 * x - q->a1 * y + q->z2;
			q->z2 = q->b2 * x - q->a2 * y;
			x = y;
		}
		x = floor(x + 0.5);
		p[i] = (x > 32767.0) ? 32767 : (x < -32768.0) ? -32768 : (jshort)x;
	}
	for (j = 0; j < m; j++) {
		/* no denormals after long silence */
		if (fabs(df[j].z1) < 1e-20) {
			df[j].z1 = 0;
		}
		if (fabs(df[j].z2) < 1e-20) {
			df[j].z2 = 0;
		}
	}
	(*env)->ReleaseShortArrayElements(env, data, p, 0);
}

/* RecordingVolume(data, n, dB, gain): data *= gain * 10^(dB/20), clipped; returns the peak |sample|. */
JNIEXPORT jint JNICALL FN(RecordingVolume)(JNIEnv *env, jclass cls, jshortArray data, jint n, jint volume, jfloat gain)
{
	jshort *p;
	double g = gain * pow(10.0, volume / 20.0), x;
	int i, peak = 0, k;

	if (data == NULL || n <= 0) {
		return 0;
	}
	if (n > (*env)->GetArrayLength(env, data)) {
		n = (*env)->GetArrayLength(env, data);
	}
	p = (*env)->GetShortArrayElements(env, data, NULL);
	if (p == NULL) {
		return 0;
	}
	for (i = 0; i < n; i++) {
		if (g != 1.0) {
			x = floor(p[i] * g + 0.5);
			p[i] = (x > 32767.0) ? 32767 : (x < -32768.0) ? -32768 : (jshort)x;
		}
		k = (p[i] < 0) ? -p[i] : p[i];
		if (k > peak) {
			peak = k;
		}
	}
	(*env)->ReleaseShortArrayElements(env, data, p, (g != 1.0) ? 0 : JNI_ABORT);
	return peak;
}
