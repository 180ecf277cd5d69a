/*
 * The encoded bytes that did not fit the caller's buffer yet. The lame and vorbis libraries each
 * include their own copy.
 */
static unsigned char *pend = NULL;
static int pend_len = 0;
static int pend_cap = 0;

/* Makes room for need more bytes. */
static int pend_grow(int need)
{
	unsigned char *p;
	int cap;

	if (pend_len + need <= pend_cap) {
		return 1;
	}
	cap = (pend_len + need) * 2;
	p = realloc(pend, cap);
	if (p == NULL) {
		return 0;
	}
	pend = p;
	pend_cap = cap;
	return 1;
}

/* Moves up to size pending bytes (never more than the array holds) to out[0..]. */
static int pend_take(JNIEnv *env, jbyteArray out, int size)
{
	int n;

	if (out == NULL) {
		return 0;
	}
	n = (*env)->GetArrayLength(env, out);
	if (size > n) {
		size = n;
	}
	n = (pend_len < size) ? pend_len : size;
	if (n <= 0) {
		return 0;
	}
	(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)pend);
	memmove(pend, pend + n, pend_len - n);
	pend_len -= n;
	return n;
}

static void pend_free(void)
{
	free(pend);
	pend = NULL;
	pend_len = pend_cap = 0;
}
