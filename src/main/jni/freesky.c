/*
 * libFreeSky: the native part of the FreeSky basic plug-in.
 *
 *   BasicMid.j2nGetMID / j2nSetNetBytes   mid file and mid request / answer
 *   BasicDevice.isA                       emulator check
 *   BasicAppInfo.doAsset / getA..getE     ids from the "freesky" asset
 *   BasicLBSReport.j2nReport              LBS report body
 *
 * JSON is built and parsed here in C, working on the UTF-16 text of the Java strings, so that no
 * JSON library is needed on the Java side. Pending Java exceptions are cleared and the functions
 * fall back to their "nothing" result (0, false, "") instead of failing.
 *
 * Plain C99 plus POSIX (pthread, rename, getpid).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>

#define TOOLS_CLASS "com/mellario/freesky/plug/action/FsSdkToolsAct"
#define STRING_SIG "Ljava/lang/String;"
#define PRO_VER 1004

/* ------------------------------------------------------------------------------------------ */
/* Globals                                                                                    */
/* ------------------------------------------------------------------------------------------ */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
/* the mid file path given to the last j2nGetMID (UTF-8), or NULL */
static char *g_mid_path = NULL;
/* chnId, appId, pChnId, pAppId, afid from the asset (getA..getE) */
static jint g_asset[5] = { 0, 0, 0, 0, 0 };

static const char *const ASSET_KEYS[5] = { "chnId", "appId", "pChnId", "pAppId", "afid" };

/* ------------------------------------------------------------------------------------------ */
/* Small helpers                                                                              */
/* ------------------------------------------------------------------------------------------ */

/* Clears a pending Java exception; returns 1 when there was one. */
static int clear_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

static void delete_local(JNIEnv *env, jobject ref)
{
	if (ref != NULL) {
		(*env)->DeleteLocalRef(env, ref);
	}
}

static char *copy_cstr(const char *s)
{
	size_t n;
	char *r;

	if (s == NULL) {
		return NULL;
	}
	n = strlen(s);
	r = (char *) malloc(n + 1);
	if (r != NULL) {
		memcpy(r, s, n + 1);
	}
	return r;
}

/* The text of a Java string as a malloc'ed jchar array (*len chars); NULL for a null string or on
 * failure. An empty string gives a non-NULL array of length 0. */
static jchar *get_chars(JNIEnv *env, jstring str, size_t *len)
{
	jsize n;
	jchar *buf;

	*len = 0;
	if (str == NULL) {
		return NULL;
	}
	n = (*env)->GetStringLength(env, str);
	if (clear_exception(env) || n < 0) {
		return NULL;
	}
	buf = (jchar *) malloc(((size_t) n + 1) * sizeof(jchar));
	if (buf == NULL) {
		return NULL;
	}
	if (n > 0) {
		(*env)->GetStringRegion(env, str, 0, n, buf);
		if (clear_exception(env)) {
			free(buf);
			return NULL;
		}
	}
	*len = (size_t) n;
	return buf;
}

/* UTF-16 -> UTF-8 (standard UTF-8, not JNI's modified form). A lone surrogate becomes '?', as in
 * Java's String.getBytes(UTF_8). The result is NUL-terminated; *outlen excludes the NUL. */
static char *utf16_to_utf8(const jchar *s, size_t n, size_t *outlen)
{
	size_t i, o = 0;
	char *out;

	if (n > ((size_t) -1 - 1) / 3) {
		return NULL;
	}
	out = (char *) malloc(n * 3 + 1);
	if (out == NULL) {
		return NULL;
	}
	for (i = 0; i < n; i++) {
		unsigned long c = s[i];
		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] <= 0xDFFF) {
			c = 0x10000UL + ((c - 0xD800UL) << 10) + ((unsigned long) s[i + 1] - 0xDC00UL);
			i++;
		} else if (c >= 0xD800 && c <= 0xDFFF) {
			c = '?';
		}
		if (c < 0x80) {
			out[o++] = (char) c;
		} else if (c < 0x800) {
			out[o++] = (char) (0xC0 | (c >> 6));
			out[o++] = (char) (0x80 | (c & 0x3F));
		} else if (c < 0x10000UL) {
			out[o++] = (char) (0xE0 | (c >> 12));
			out[o++] = (char) (0x80 | ((c >> 6) & 0x3F));
			out[o++] = (char) (0x80 | (c & 0x3F));
		} else {
			out[o++] = (char) (0xF0 | (c >> 18));
			out[o++] = (char) (0x80 | ((c >> 12) & 0x3F));
			out[o++] = (char) (0x80 | ((c >> 6) & 0x3F));
			out[o++] = (char) (0x80 | (c & 0x3F));
		}
	}
	out[o] = '\0';
	if (outlen != NULL) {
		*outlen = o;
	}
	return out;
}

/* A Java string as a malloc'ed UTF-8 C string; NULL for a null string or on failure. */
static char *jstring_to_utf8(JNIEnv *env, jstring str)
{
	size_t n;
	char *r;
	jchar *chars = get_chars(env, str, &n);

	if (chars == NULL) {
		return NULL;
	}
	r = utf16_to_utf8(chars, n, NULL);
	free(chars);
	return r;
}

/* ------------------------------------------------------------------------------------------ */
/* UTF-16 text buffer and JSON writing                                                        */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
	jchar *p;
	size_t len;
	size_t cap;
	int failed;
} wbuf;

static int wb_reserve(wbuf *b, size_t extra)
{
	size_t need, cap;
	jchar *np;

	if (b->failed) {
		return 0;
	}
	need = b->len + extra;
	if (need < b->len) {
		b->failed = 1;
		return 0;
	}
	if (need <= b->cap) {
		return 1;
	}
	cap = b->cap ? b->cap : 128;
	while (cap < need) {
		if (cap > ((size_t) -1) / 2 / sizeof(jchar)) {
			b->failed = 1;
			return 0;
		}
		cap *= 2;
	}
	np = (jchar *) realloc(b->p, cap * sizeof(jchar));
	if (np == NULL) {
		b->failed = 1;
		return 0;
	}
	b->p = np;
	b->cap = cap;
	return 1;
}

static void wb_putc(wbuf *b, jchar c)
{
	if (wb_reserve(b, 1)) {
		b->p[b->len++] = c;
	}
}

/* appends ASCII text */
static void wb_puts(wbuf *b, const char *s)
{
	size_t n = strlen(s), i;

	if (wb_reserve(b, n)) {
		for (i = 0; i < n; i++) {
			b->p[b->len++] = (jchar) (unsigned char) s[i];
		}
	}
}

static void wb_put_int(wbuf *b, jint v)
{
	char tmp[24];

	snprintf(tmp, sizeof tmp, "%ld", (long) v);
	wb_puts(b, tmp);
}

/* A JSON number for d; the digits parse back to exactly d. Not-finite values (which JSON cannot
 * hold) are written as 0. Independent of the C locale's decimal separator. */
static void wb_put_double(wbuf *b, double d)
{
	char tmp[64], out[64];
	size_t i, o = 0;
	int in_sep = 0;

	if (!(d - d == 0.0)) {
		d = 0.0;
	}
	snprintf(tmp, sizeof tmp, "%.17g", d);
	for (i = 0; tmp[i] != '\0' && o + 1 < sizeof out; i++) {
		char c = tmp[i];
		if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == 'e' || c == 'E') {
			out[o++] = c;
			in_sep = 0;
		} else if (!in_sep) {
			/* the decimal separator, whatever the locale made it */
			out[o++] = '.';
			in_sep = 1;
		}
	}
	out[o] = '\0';
	wb_puts(b, out);
}

static void wb_put_hex4(wbuf *b, unsigned c)
{
	static const char hex[] = "0123456789abcdef";
	char tmp[7];

	tmp[0] = '\\';
	tmp[1] = 'u';
	tmp[2] = hex[(c >> 12) & 0xF];
	tmp[3] = hex[(c >> 8) & 0xF];
	tmp[4] = hex[(c >> 4) & 0xF];
	tmp[5] = hex[c & 0xF];
	tmp[6] = '\0';
	wb_puts(b, tmp);
}

/* appends s as a quoted, escaped JSON string */
static void wb_put_json_string(wbuf *b, const jchar *s, size_t n)
{
	size_t i;

	wb_putc(b, '"');
	for (i = 0; i < n; i++) {
		jchar c = s[i];
		switch (c) {
		case '"':
			wb_puts(b, "\\\"");
			break;
		case '\\':
			wb_puts(b, "\\\\");
			break;
		case '\b':
			wb_puts(b, "\\b");
			break;
		case '\f':
			wb_puts(b, "\\f");
			break;
		case '\n':
			wb_puts(b, "\\n");
			break;
		case '\r':
			wb_puts(b, "\\r");
			break;
		case '\t':
			wb_puts(b, "\\t");
			break;
		default:
			if (c < 0x20 || c == 0x7F || c == 0x2028 || c == 0x2029) {
				wb_put_hex4(b, c);
			} else {
				wb_putc(b, c);
			}
			break;
		}
	}
	wb_putc(b, '"');
}

/* appends ,"key": (no comma for the first member) */
static void wb_key(wbuf *b, const char *key, int first)
{
	if (!first) {
		wb_putc(b, ',');
	}
	wb_putc(b, '"');
	wb_puts(b, key);
	wb_puts(b, "\":");
}

/* ------------------------------------------------------------------------------------------ */
/* Reading Java fields                                                                        */
/* ------------------------------------------------------------------------------------------ */

static jint get_int_field(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
	jfieldID fid;
	jint v;

	if (obj == NULL || cls == NULL) {
		return 0;
	}
	fid = (*env)->GetFieldID(env, cls, name, "I");
	if (fid == NULL || clear_exception(env)) {
		clear_exception(env);
		return 0;
	}
	v = (*env)->GetIntField(env, obj, fid);
	if (clear_exception(env)) {
		return 0;
	}
	return v;
}

static jfloat get_float_field(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
	jfieldID fid;
	jfloat v;

	if (obj == NULL || cls == NULL) {
		return 0.0f;
	}
	fid = (*env)->GetFieldID(env, cls, name, "F");
	if (fid == NULL || clear_exception(env)) {
		clear_exception(env);
		return 0.0f;
	}
	v = (*env)->GetFloatField(env, obj, fid);
	if (clear_exception(env)) {
		return 0.0f;
	}
	return v;
}

/* the text of a String field as malloc'ed jchars (length *len); NULL (and *len 0) when the
 * object, the field or its value is null */
static jchar *get_string_field(JNIEnv *env, jobject obj, jclass cls, const char *name, size_t *len)
{
	jfieldID fid;
	jstring s;
	jchar *chars;

	*len = 0;
	if (obj == NULL || cls == NULL) {
		return NULL;
	}
	fid = (*env)->GetFieldID(env, cls, name, STRING_SIG);
	if (fid == NULL || clear_exception(env)) {
		clear_exception(env);
		return NULL;
	}
	s = (jstring) (*env)->GetObjectField(env, obj, fid);
	if (clear_exception(env) || s == NULL) {
		delete_local(env, s);
		return NULL;
	}
	chars = get_chars(env, s, len);
	delete_local(env, s);
	return chars;
}

/* appends ,"key":"<value of the String field>" ("" for null) */
static void wb_string_member(wbuf *b, JNIEnv *env, jobject obj, jclass cls, const char *field,
		const char *key, int first)
{
	size_t n;
	jchar *chars = get_string_field(env, obj, cls, field, &n);

	wb_key(b, key, first);
	wb_put_json_string(b, chars, chars != NULL ? n : 0);
	free(chars);
}

static jclass class_of(JNIEnv *env, jobject obj)
{
	jclass cls;

	if (obj == NULL) {
		return NULL;
	}
	cls = (*env)->GetObjectClass(env, obj);
	if (clear_exception(env)) {
		return NULL;
	}
	return cls;
}

/* ------------------------------------------------------------------------------------------ */
/* JSON reading: the members of a top-level object read as org.json's JSONObject(String) and    */
/* optInt(key) read them (same accepted syntax, same number conversion).                       */
/* ------------------------------------------------------------------------------------------ */

#define JSON_MAX_DEPTH 512

typedef struct {
	const jchar *s;
	size_t n;
	size_t i;
} jparser;

/* a member value: decoded string content or the trimmed bare token */
typedef struct {
	wbuf text;
	int quoted;
	int composite; /* object or array */
} jscalar;

static void js_skip_ws(jparser *p)
{
	/* as JSONTokener.nextClean: skips 1..0x20; a NUL char reads as the end of the text */
	while (p->i < p->n && p->s[p->i] != 0 && p->s[p->i] <= 0x20) {
		p->i++;
	}
}

/* the next significant char without consuming it; 0 at the end */
static jchar js_peek(jparser *p)
{
	js_skip_ws(p);
	return p->i < p->n ? p->s[p->i] : 0;
}

static int js_hexval(jchar c)
{
	if (c >= '0' && c <= '9') {
		return c - '0';
	}
	if (c >= 'a' && c <= 'f') {
		return c - 'a' + 10;
	}
	if (c >= 'A' && c <= 'F') {
		return c - 'A' + 10;
	}
	return -1;
}

static void js_out(wbuf *out, jchar c)
{
	if (out != NULL) {
		wb_putc(out, c);
	}
}

/* a quoted string ('"' or '\'') at p->i; returns 0 on success */
static int js_string(jparser *p, wbuf *out)
{
	jchar q = p->s[p->i++];

	while (p->i < p->n) {
		jchar c = p->s[p->i++];
		if (c == q) {
			return 0;
		}
		if (c == 0 || c == '\n' || c == '\r') {
			return -1;
		}
		if (c == '\\') {
			if (p->i >= p->n) {
				return -1;
			}
			c = p->s[p->i++];
			switch (c) {
			case 'b':
				js_out(out, '\b');
				break;
			case 't':
				js_out(out, '\t');
				break;
			case 'n':
				js_out(out, '\n');
				break;
			case 'f':
				js_out(out, '\f');
				break;
			case 'r':
				js_out(out, '\r');
				break;
			case 'u': {
				unsigned v = 0;
				int k;
				if (p->i + 4 > p->n) {
					return -1;
				}
				for (k = 0; k < 4; k++) {
					int h = js_hexval(p->s[p->i++]);
					if (h < 0) {
						return -1;
					}
					v = (v << 4) | (unsigned) h;
				}
				js_out(out, (jchar) v);
				break;
			}
			case '"':
			case '\'':
			case '\\':
			case '/':
				js_out(out, c);
				break;
			default:
				return -1;
			}
		} else {
			js_out(out, c);
		}
	}
	return -1; /* unterminated */
}

/* chars of an unquoted token (JSONTokener.nextSimpleValue): from ' ' up, except the delimiters */
static int js_is_token_char(jchar c)
{
	if (c < 0x20) {
		return 0;
	}
	switch (c) {
	case ',':
	case ':':
	case ']':
	case '}':
	case '/':
	case '\\':
	case '"':
	case '[':
	case '{':
	case ';':
	case '=':
	case '#':
		return 0;
	default:
		return 1;
	}
}

/* an unquoted token at p->i, trimmed; an empty token is an error ("Missing value") */
static int js_token(jparser *p, wbuf *out)
{
	size_t start = p->i, end, a, b;

	while (p->i < p->n && js_is_token_char(p->s[p->i])) {
		p->i++;
	}
	end = p->i;
	a = start;
	b = end;
	while (a < b && p->s[a] <= 0x20) {
		a++;
	}
	while (b > a && p->s[b - 1] <= 0x20) {
		b--;
	}
	if (a == b) {
		return -1;
	}
	if (out != NULL && wb_reserve(out, b - a)) {
		memcpy(out->p + out->len, p->s + a, (b - a) * sizeof(jchar));
		out->len += b - a;
	}
	return 0;
}

static int js_value(jparser *p, jscalar *out, int depth);
static int scalar_to_int(const jscalar *v, jint *out);

static int wb_compare(const void *x, const void *y)
{
	const wbuf *a = (const wbuf *) x, *b = (const wbuf *) y;
	size_t i, n = a->len < b->len ? a->len : b->len;

	for (i = 0; i < n; i++) {
		if (a->p[i] != b->p[i]) {
			return a->p[i] < b->p[i] ? -1 : 1;
		}
	}
	return a->len < b->len ? -1 : (a->len > b->len ? 1 : 0);
}

static int wb_equals_ascii(const wbuf *b, const char *s)
{
	size_t n = strlen(s), i;

	if (b->len != n) {
		return 0;
	}
	for (i = 0; i < n; i++) {
		if (b->p[i] != (jchar) (unsigned char) s[i]) {
			return 0;
		}
	}
	return 1;
}

/* An object at p->i (the '{'). With keys != NULL (top level) the members named in keys are
 * converted into values[] and found[]. A repeated key is an error, as in org.json. Returns 0 on
 * success. */
static int js_object(jparser *p, int depth, const char *const *keys, int nkeys, jint *values,
		int *found)
{
	wbuf *names = NULL;
	size_t count = 0, cap = 0, k;
	jscalar val;
	int rc = -1;

	memset(&val, 0, sizeof val);
	if (depth > JSON_MAX_DEPTH) {
		return -1;
	}
	p->i++; /* '{' */
	for (;;) {
		jchar c = js_peek(p);
		wbuf *name;
		int want = -1, r;

		if (c == 0) {
			goto done;
		}
		if (c == '}') {
			p->i++;
			break;
		}
		/* key */
		if (count == cap) {
			size_t ncap = cap ? cap * 2 : 8;
			wbuf *nn = (wbuf *) realloc(names, ncap * sizeof(wbuf));
			if (nn == NULL) {
				goto done;
			}
			names = nn;
			cap = ncap;
		}
		name = &names[count];
		memset(name, 0, sizeof *name);
		count++;
		if (c == '"' || c == '\'') {
			r = js_string(p, name);
		} else {
			r = js_token(p, name);
		}
		if (r != 0 || name->failed) {
			goto done;
		}
		if (js_peek(p) != ':') {
			goto done;
		}
		p->i++;
		/* value */
		if (keys != NULL) {
			int j;
			for (j = 0; j < nkeys; j++) {
				if (wb_equals_ascii(name, keys[j])) {
					want = j;
					break;
				}
			}
		}
		if (want >= 0) {
			jint iv = 0;
			free(val.text.p);
			memset(&val, 0, sizeof val);
			if (js_value(p, &val, depth + 1) != 0) {
				goto done;
			}
			found[want] = scalar_to_int(&val, &iv);
			values[want] = found[want] ? iv : 0;
		} else if (js_value(p, NULL, depth + 1) != 0) {
			goto done;
		}
		/* ',' / ';' or '}' */
		c = js_peek(p);
		if (c == '}') {
			p->i++;
			break;
		}
		if (c != ',' && c != ';') {
			goto done;
		}
		p->i++;
		c = js_peek(p);
		if (c == '}') {
			p->i++;
			break;
		}
		if (c == 0) {
			goto done;
		}
	}
	rc = 0;
	if (count > 1) {
		qsort(names, count, sizeof(wbuf), wb_compare);
		for (k = 1; k < count; k++) {
			if (wb_compare(&names[k - 1], &names[k]) == 0) {
				rc = -1; /* duplicate key */
				break;
			}
		}
	}
done:
	for (k = 0; k < count; k++) {
		free(names[k].p);
	}
	free(names);
	free(val.text.p);
	return rc;
}

static int js_array(jparser *p, int depth)
{
	jchar c;

	if (depth > JSON_MAX_DEPTH) {
		return -1;
	}
	p->i++; /* '[' */
	c = js_peek(p);
	if (c == 0) {
		return -1;
	}
	if (c == ']') {
		p->i++;
		return 0;
	}
	for (;;) {
		/* an empty element (",") is a null */
		if (js_peek(p) != ',') {
			if (js_value(p, NULL, depth + 1) != 0) {
				return -1;
			}
		}
		c = js_peek(p);
		if (c == ']') {
			p->i++;
			return 0;
		}
		if (c != ',') {
			return -1;
		}
		p->i++;
		c = js_peek(p);
		if (c == 0) {
			return -1;
		}
		if (c == ']') {
			p->i++;
			return 0;
		}
	}
}

static int js_value(jparser *p, jscalar *out, int depth)
{
	jchar c = js_peek(p);

	if (c == '{' || c == '[') {
		if (out != NULL) {
			out->composite = 1;
		}
		return c == '{' ? js_object(p, depth, NULL, 0, NULL, NULL) : js_array(p, depth);
	}
	if (c == '"' || c == '\'') {
		if (out != NULL) {
			out->quoted = 1;
		}
		return js_string(p, out != NULL ? &out->text : NULL);
	}
	return js_token(p, out != NULL ? &out->text : NULL);
}

/* A scalar as org.json's optInt sees it (JSONObject.stringToNumber, then Number.intValue()):
 * "-"? digits ("." digits?)? (e/E sign? digits)?, no leading zeros in plain integers; the value
 * is truncated toward zero and reduced to its low 32 bits. Anything else (null, booleans, words,
 * objects) is not a number. Returns 1 with *out set for a number, else 0. */
static int scalar_to_int(const jscalar *v, jint *out)
{
	const jchar *t;
	size_t n, i = 0, int_start, int_end, frac_start = 0, frac_end = 0;
	int neg = 0, decimal = 0;
	long exp = 0;
	long point;            /* digits before the decimal point after applying the exponent */
	long ndigits, k;
	uint32_t acc = 0;      /* low 32 bits of the integer part */

	*out = 0;
	if (v == NULL || v->composite || v->text.failed || v->text.len == 0) {
		return 0;
	}
	t = v->text.p;
	n = v->text.len;
	if (t[0] == '-') {
		neg = 1;
		i++;
	} else if (t[0] < '0' || t[0] > '9') {
		return 0;
	}
	int_start = i;
	while (i < n && t[i] >= '0' && t[i] <= '9') {
		i++;
	}
	int_end = i;
	if (i < n && t[i] == '.') {
		decimal = 1;
		i++;
		frac_start = i;
		while (i < n && t[i] >= '0' && t[i] <= '9') {
			i++;
		}
		frac_end = i;
	}
	if (int_end == int_start && frac_end == frac_start) {
		return 0; /* no digits */
	}
	if (i < n && (t[i] == 'e' || t[i] == 'E')) {
		size_t es;
		int exp_neg = 0;
		decimal = 1;
		i++;
		if (i < n && (t[i] == '-' || t[i] == '+')) {
			exp_neg = t[i] == '-';
			i++;
		}
		es = i;
		while (i < n && t[i] >= '0' && t[i] <= '9') {
			if (exp < 100000L) {
				exp = exp * 10 + (long) (t[i] - '0');
			}
			i++;
		}
		if (i == es) {
			return 0;
		}
		if (exp_neg) {
			exp = -exp;
		}
	}
	if (i != n) {
		return 0;
	}
	if (!decimal && int_end - int_start > 1 && t[int_start] == '0') {
		return 0; /* leading zero in a plain integer */
	}
	/* the digit sequence is the integer digits followed by the fraction digits */
	ndigits = (long) (int_end - int_start) + (long) (frac_end - frac_start);
	point = (long) (int_end - int_start) + exp;
	for (k = 0; k < point; k++) {
		unsigned d = 0;
		if (k < ndigits) {
			size_t pos = (size_t) k < int_end - int_start ? int_start + (size_t) k
					: frac_start + ((size_t) k - (int_end - int_start));
			d = (unsigned) (t[pos] - '0');
		} else if (k - ndigits >= 40) {
			acc = 0; /* multiplied by 10^40 or more: the low 32 bits are 0 */
			break;
		}
		acc = (uint32_t) (acc * 10u + d);
	}
	if (neg) {
		acc = (uint32_t) (0u - acc);
	}
	/* two's complement low 32 bits -> jint, without implementation-defined conversion */
	if (acc >= 0x80000000u) {
		*out = (jint) ((int32_t) (acc - 0x80000000u) - INT32_C(0x7FFFFFFF) - 1);
	} else {
		*out = (jint) acc;
	}
	return 1;
}

/* Parses text as a JSON object and converts the named top-level members. Returns 0 when the text
 * is a JSON object (values[k] / found[k] then describe the members), -1 otherwise. Text after
 * the object is ignored, as org.json ignores it. */
static int json_read_ints(const jchar *text, size_t n, const char *const *keys, int nkeys,
		jint *values, int *found)
{
	jparser p;
	int k;

	for (k = 0; k < nkeys; k++) {
		values[k] = 0;
		found[k] = 0;
	}
	if (text == NULL) {
		return -1;
	}
	p.s = text;
	p.n = n;
	p.i = 0;
	if (js_peek(&p) != '{' || js_object(&p, 0, keys, nkeys, values, found) != 0) {
		for (k = 0; k < nkeys; k++) {
			values[k] = 0;
			found[k] = 0;
		}
		return -1;
	}
	return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Mid file                                                                                   */
/* ------------------------------------------------------------------------------------------ */

static int is_space(int c)
{
	return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\v';
}

/* the positive decimal number the file holds (surrounding white space allowed), else 0 */
static jint read_mid_file(const char *path)
{
	char buf[64];
	size_t n, i = 0, end;
	long v = 0;
	FILE *f = fopen(path, "rb");

	if (f == NULL) {
		return 0;
	}
	n = fread(buf, 1, sizeof buf - 1, f);
	if (n == sizeof buf - 1 && fgetc(f) != EOF) {
		fclose(f);
		return 0; /* far too long for a number */
	}
	fclose(f);
	buf[n] = '\0';
	while (i < n && is_space((unsigned char) buf[i])) {
		i++;
	}
	end = n;
	while (end > i && is_space((unsigned char) buf[end - 1])) {
		end--;
	}
	if (i == end) {
		return 0;
	}
	for (; i < end; i++) {
		if (buf[i] < '0' || buf[i] > '9') {
			return 0;
		}
		v = v * 10 + (buf[i] - '0');
		if (v > 0x7FFFFFFFL) {
			return 0;
		}
	}
	return (jint) v;
}

/* writes the decimal text of mid to path (through a temporary file and rename, so that a reader
 * never sees a half-written file); returns 1 on success */
static int write_mid_file(const char *path, jint mid)
{
	char text[24];
	char *tmp;
	size_t len, tlen = strlen(path) + 32;
	FILE *f;
	int ok;

	snprintf(text, sizeof text, "%ld", (long) mid);
	len = strlen(text);

	tmp = (char *) malloc(tlen);
	if (tmp != NULL) {
		snprintf(tmp, tlen, "%s.%ld.tmp", path, (long) getpid());
		f = fopen(tmp, "wb");
		if (f != NULL) {
			ok = fwrite(text, 1, len, f) == len;
			ok = (fclose(f) == 0) && ok;
			if (ok && rename(tmp, path) == 0) {
				free(tmp);
				return 1;
			}
			remove(tmp);
		}
		free(tmp);
	}
	/* fall back to writing in place */
	f = fopen(path, "wb");
	if (f == NULL) {
		return 0;
	}
	ok = fwrite(text, 1, len, f) == len;
	ok = (fclose(f) == 0) && ok;
	return ok;
}

/* ------------------------------------------------------------------------------------------ */
/* Calls into FsSdkToolsAct                                                                   */
/* ------------------------------------------------------------------------------------------ */

/* FsSdkToolsAct.<name>(byte[]) -> String on the given bytes; NULL on failure (exception cleared) */
static jstring call_tools(JNIEnv *env, const char *name, const char *data, size_t len)
{
	jclass cls;
	jmethodID mid;
	jbyteArray arr;
	jstring result;

	if (len > 0x7FFFFFFFUL) {
		return NULL;
	}
	cls = (*env)->FindClass(env, TOOLS_CLASS);
	if (cls == NULL || clear_exception(env)) {
		clear_exception(env);
		delete_local(env, cls);
		return NULL;
	}
	mid = (*env)->GetStaticMethodID(env, cls, name, "([B)" STRING_SIG);
	if (mid == NULL || clear_exception(env)) {
		clear_exception(env);
		delete_local(env, cls);
		return NULL;
	}
	arr = (*env)->NewByteArray(env, (jsize) len);
	if (arr == NULL || clear_exception(env)) {
		clear_exception(env);
		delete_local(env, cls);
		return NULL;
	}
	if (len > 0) {
		(*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
		if (clear_exception(env)) {
			delete_local(env, arr);
			delete_local(env, cls);
			return NULL;
		}
	}
	result = (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, arr);
	if (clear_exception(env)) {
		delete_local(env, result);
		result = NULL;
	}
	delete_local(env, arr);
	delete_local(env, cls);
	return result;
}

/* ------------------------------------------------------------------------------------------ */
/* BasicMid                                                                                   */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicMid_j2nGetMID(JNIEnv *env, jobject thiz,
		jobject device, jstring midFilePath)
{
	char *path = jstring_to_utf8(env, midFilePath);
	char *path_copy = copy_cstr(path);
	jint stored = 0;
	jclass dcls, tcls;
	wbuf b;
	jstring request;
	jmethodID cb;

	pthread_mutex_lock(&g_lock);
	free(g_mid_path);
	g_mid_path = path;
	pthread_mutex_unlock(&g_lock);

	if (path_copy != NULL) {
		stored = read_mid_file(path_copy);
		free(path_copy);
	}
	if (stored > 0) {
		return stored;
	}

	/* the mid request */
	memset(&b, 0, sizeof b);
	dcls = class_of(env, device);
	wb_putc(&b, '{');
	wb_string_member(&b, env, device, dcls, "IMEI", "imei", 1);
	wb_string_member(&b, env, device, dcls, "IMSI", "imsi", 0);
	wb_string_member(&b, env, device, dcls, "MAC", "mac", 0);
	wb_string_member(&b, env, device, dcls, "model", "model", 0);
	wb_string_member(&b, env, device, dcls, "manufactory", "manufactory", 0);
	wb_key(&b, "sdkVersion", 0);
	wb_put_int(&b, get_int_field(env, device, dcls, "sdkVersion"));
	wb_putc(&b, '}');
	delete_local(env, dcls);
	if (b.failed || b.len > 0x7FFFFFFFUL) {
		free(b.p);
		return 0;
	}

	request = (*env)->NewString(env, b.p, (jsize) b.len);
	free(b.p);
	if (request == NULL || clear_exception(env)) {
		clear_exception(env);
		return 0;
	}
	tcls = class_of(env, thiz);
	if (tcls != NULL) {
		cb = (*env)->GetMethodID(env, tcls, "n2jSetRequestBytes", "(" STRING_SIG ")V");
		if (cb == NULL || clear_exception(env)) {
			clear_exception(env);
		} else {
			(*env)->CallVoidMethod(env, thiz, cb, request);
			clear_exception(env);
		}
		delete_local(env, tcls);
	}
	delete_local(env, request);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicMid_j2nSetNetBytes(JNIEnv *env, jobject thiz,
		jstring response)
{
	static const char *const keys[1] = { "mid" };
	size_t n;
	jchar *text;
	jint value = 0;
	int found = 0;
	char *path;

	(void) thiz;
	text = get_chars(env, response, &n);
	if (text == NULL) {
		return 0;
	}
	if (json_read_ints(text, n, keys, 1, &value, &found) != 0 || !found || value <= 0) {
		free(text);
		return 0;
	}
	free(text);

	pthread_mutex_lock(&g_lock);
	path = copy_cstr(g_mid_path);
	pthread_mutex_unlock(&g_lock);
	if (path == NULL) {
		return 0;
	}
	/* the server's mid stands even if the file cannot be written */
	write_mid_file(path, value);
	free(path);
	return value;
}

/* ------------------------------------------------------------------------------------------ */
/* BasicDevice                                                                                */
/* ------------------------------------------------------------------------------------------ */

static jchar ascii_lower(jchar c)
{
	return (c >= 'A' && c <= 'Z') ? (jchar) (c - 'A' + 'a') : c;
}

/* whether s contains needle (lower-case ASCII), ignoring ASCII case */
static int contains_ci(const jchar *s, size_t n, const char *needle)
{
	size_t m = strlen(needle), i, j;

	if (s == NULL || m > n) {
		return 0;
	}
	for (i = 0; i + m <= n; i++) {
		for (j = 0; j < m; j++) {
			if (ascii_lower(s[i + j]) != (jchar) (unsigned char) needle[j]) {
				break;
			}
		}
		if (j == m) {
			return 1;
		}
	}
	return 0;
}

static int looks_emulated(const jchar *s, size_t n)
{
	return contains_ci(s, n, "sdk") || contains_ci(s, n, "emulator") || contains_ci(s, n, "generic");
}

JNIEXPORT jboolean JNICALL
Java_com_mellario_freesky_plug_action_BasicDevice_isA(JNIEnv *env, jobject thiz, jobject device)
{
	static const char *const fields[2] = { "model", "manufactory" };
	jclass cls;
	int k, hit = 0;

	(void) thiz;
	if (device == NULL) {
		return JNI_FALSE;
	}
	cls = class_of(env, device);
	if (cls == NULL) {
		return JNI_FALSE;
	}
	for (k = 0; k < 2 && !hit; k++) {
		size_t n;
		jchar *chars = get_string_field(env, device, cls, fields[k], &n);
		if (chars != NULL) {
			hit = looks_emulated(chars, n);
			free(chars);
		}
	}
	delete_local(env, cls);
	return hit ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------------------------------ */
/* BasicAppInfo                                                                               */
/* ------------------------------------------------------------------------------------------ */

static int b64_value(jchar c)
{
	if (c >= 'A' && c <= 'Z') {
		return c - 'A';
	}
	if (c >= 'a' && c <= 'z') {
		return c - 'a' + 26;
	}
	if (c >= '0' && c <= '9') {
		return c - '0' + 52;
	}
	if (c == '+') {
		return 62;
	}
	if (c == '/') {
		return 63;
	}
	return -1;
}

/* Base64 as java.util.Base64's MIME decoder reads it: characters outside the alphabet (line
 * breaks) are ignored, '=' ends the data. Returns malloc'ed bytes (*outlen) or NULL when the
 * input is not valid Base64. */
static char *base64_decode(const jchar *s, size_t n, size_t *outlen)
{
	char *out = (char *) malloc(n / 4 * 3 + 3);
	size_t i, o = 0;
	unsigned long bits = 0;
	int nbits = 0; /* sextets in the current group */

	if (out == NULL) {
		return NULL;
	}
	for (i = 0; i < n; i++) {
		jchar c = s[i];
		int v;
		if (c == '=') {
			/* "xx==" or "xxx=" only */
			if (nbits == 2) {
				size_t j = i + 1;
				while (j < n && b64_value(s[j]) < 0 && s[j] != '=') {
					j++;
				}
				if (j >= n || s[j] != '=') {
					free(out);
					return NULL;
				}
				i = j;
			} else if (nbits != 3) {
				free(out);
				return NULL;
			}
			i++;
			break;
		}
		v = b64_value(c);
		if (v < 0) {
			continue;
		}
		bits = (bits << 6) | (unsigned long) v;
		if (++nbits == 4) {
			out[o++] = (char) ((bits >> 16) & 0xFF);
			out[o++] = (char) ((bits >> 8) & 0xFF);
			out[o++] = (char) (bits & 0xFF);
			bits = 0;
			nbits = 0;
		}
	}
	if (nbits == 1) {
		free(out);
		return NULL; /* last unit without enough bits */
	}
	if (nbits == 2) {
		out[o++] = (char) ((bits >> 4) & 0xFF);
	} else if (nbits == 3) {
		out[o++] = (char) ((bits >> 10) & 0xFF);
		out[o++] = (char) ((bits >> 2) & 0xFF);
	}
	/* after the padding only ignorable characters may follow */
	for (; i < n; i++) {
		if (b64_value(s[i]) >= 0 || s[i] == '=') {
			free(out);
			return NULL;
		}
	}
	*outlen = o;
	return out;
}

JNIEXPORT void JNICALL
Java_com_mellario_freesky_plug_action_BasicAppInfo_doAsset(JNIEnv *env, jobject thiz,
		jstring string)
{
	jint values[5] = { 0, 0, 0, 0, 0 };
	int found[5];
	size_t n, dlen = 0, i, jn;
	jchar *text, *json;
	char *decoded;
	jstring plain;
	int k, ok = 1;

	(void) thiz;
	pthread_mutex_lock(&g_lock);
	for (k = 0; k < 5; k++) {
		g_asset[k] = 0;
	}
	pthread_mutex_unlock(&g_lock);

	text = get_chars(env, string, &n);
	if (text == NULL) {
		return;
	}
	decoded = base64_decode(text, n, &dlen);
	free(text);
	if (decoded == NULL) {
		return;
	}
	/* getUsrField hands FsSdkToolsAct.C the decoded text re-encoded as UTF-8: a byte outside
	 * ASCII can then never be part of valid data, so refuse it here as C would. */
	for (i = 0; i < dlen; i++) {
		if ((unsigned char) decoded[i] >= 0x80) {
			ok = 0;
			break;
		}
	}
	if (!ok) {
		free(decoded);
		return;
	}
	plain = call_tools(env, "C", decoded, dlen);
	free(decoded);
	if (plain == NULL) {
		return;
	}
	json = get_chars(env, plain, &jn);
	delete_local(env, plain);
	if (json == NULL) {
		return;
	}
	if (json_read_ints(json, jn, ASSET_KEYS, 5, values, found) == 0) {
		pthread_mutex_lock(&g_lock);
		for (k = 0; k < 5; k++) {
			g_asset[k] = found[k] ? values[k] : 0;
		}
		pthread_mutex_unlock(&g_lock);
	}
	free(json);
}

static jint asset_value(int k)
{
	jint v;

	pthread_mutex_lock(&g_lock);
	v = g_asset[k];
	pthread_mutex_unlock(&g_lock);
	return v;
}

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicAppInfo_getA(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return asset_value(0);
}

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicAppInfo_getB(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return asset_value(1);
}

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicAppInfo_getC(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return asset_value(2);
}

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicAppInfo_getD(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return asset_value(3);
}

JNIEXPORT jint JNICALL
Java_com_mellario_freesky_plug_action_BasicAppInfo_getE(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return asset_value(4);
}

/* ------------------------------------------------------------------------------------------ */
/* BasicLBSReport                                                                             */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jstring JNICALL
Java_com_mellario_freesky_plug_action_BasicLBSReport_j2nReport(JNIEnv *env, jobject thiz,
		jint mid, jobject device, jobject lbs)
{
	jclass dcls, lcls;
	wbuf b;
	char *utf8;
	size_t ulen = 0;
	jstring result = NULL;

	(void) thiz;
	memset(&b, 0, sizeof b);
	dcls = class_of(env, device);
	lcls = class_of(env, lbs);

	wb_putc(&b, '{');
	wb_key(&b, "proVer", 1);
	wb_put_int(&b, PRO_VER);
	wb_key(&b, "mid", 0);
	wb_put_int(&b, mid);
	wb_key(&b, "netType", 0);
	wb_put_int(&b, get_int_field(env, device, dcls, "netType"));
	wb_string_member(&b, env, device, dcls, "IMEI", "imei", 0);
	wb_string_member(&b, env, device, dcls, "IMSI", "imsi", 0);
	wb_key(&b, "lac", 0);
	wb_put_int(&b, get_int_field(env, lbs, lcls, "mLOC"));
	wb_key(&b, "mcc", 0);
	wb_put_int(&b, get_int_field(env, lbs, lcls, "mMCC"));
	wb_key(&b, "mnc", 0);
	wb_put_int(&b, get_int_field(env, lbs, lcls, "mMNC"));
	wb_key(&b, "cid", 0);
	wb_put_int(&b, get_int_field(env, lbs, lcls, "mCID"));
	wb_key(&b, "lat", 0);
	wb_put_double(&b, (double) get_float_field(env, lbs, lcls, "mLatit"));
	wb_key(&b, "lng", 0);
	wb_put_double(&b, (double) get_float_field(env, lbs, lcls, "mLongi"));
	wb_putc(&b, '}');
	delete_local(env, dcls);
	delete_local(env, lcls);

	if (!b.failed) {
		utf8 = utf16_to_utf8(b.p, b.len, &ulen);
		if (utf8 != NULL) {
			result = call_tools(env, "encode", utf8, ulen);
			free(utf8);
		}
	}
	free(b.p);
	if (result == NULL) {
		result = (*env)->NewStringUTF(env, "");
		if (result == NULL) {
			clear_exception(env);
		}
	}
	return result;
}
