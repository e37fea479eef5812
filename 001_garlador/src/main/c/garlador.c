/*
 * libgarlador: the native side of co.garlador.garlador.JNI.
 *
 * - Frame size: the view's size (setUnscaledDimensions) and a scale setting
 *   (initializeScreenCapture / initCapture) give the frame size (getSize).
 * - Frames: saveFrame / saveFrameFlip write one RGBA frame as a PNG file named by its index.
 * - GIF: initializeGif, analyzeGifFrame, addGifFrame, persistGif write an animated GIF89a.
 * - OpenGL capture: a stand-in (no GPU here), see below.
 * - Debug: setDebug keeps a flag; with it on, messages go to the static Java JNI.log(String).
 *
 * Pixels are Android ARGB_8888 bytes as Bitmap.copyPixelsToBuffer gives them on a device:
 * R, G, B, A per pixel, colours premultiplied by alpha, rows top to bottom, no row padding.
 */
#include <jni.h>
#include <zlib.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ------------------------------------------------------------------ debug */

static volatile int debug_on;
static jmethodID log_method;

/* Logs through JNI.log(String) when debug is on. cls is the JNI class every native gets. */
static void dlog(JNIEnv *env, jclass cls, const char *fmt, ...)
{
    char msg[512];
    va_list ap;
    jstring s;

    if (!debug_on)
        return;
    if (!log_method)
        log_method = (*env)->GetStaticMethodID(env, cls, "log", "(Ljava/lang/String;)V");
    if (!log_method) {
        (*env)->ExceptionClear(env);
        return;
    }
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    s = (*env)->NewStringUTF(env, msg);
    if (s) {
        (*env)->CallStaticVoidMethod(env, cls, log_method, s);
        (*env)->DeleteLocalRef(env, s);
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebug(JNIEnv *env, jclass cls, jboolean on)
{
    debug_on = on ? 1 : 0;
    dlog(env, cls, "native debug on");
}

/* Looks up the Java logging callback now (it is otherwise looked up at the first message). */
JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebugLogger(JNIEnv *env, jclass cls)
{
    if (!log_method)
        log_method = (*env)->GetStaticMethodID(env, cls, "log", "(Ljava/lang/String;)V");
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

static void throw_java(JNIEnv *env, const char *cls_name, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls_name);
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

/* ------------------------------------------------------------------ frame size */

static volatile int unscaled_w, unscaled_h;
/* 0 (the callers' "none given") or 1: no scaling; > 1: divide the view's size by it (2 halves
 * it); between 0 and 1: multiply by it (0.5 halves it). Negative values count as 0. */
static volatile double scale_setting;

static void scaled_size(int *w, int *h)
{
    double s = scale_setting, f = 1.0;
    int uw = unscaled_w, uh = unscaled_h;

    if (s > 1.0)
        f = 1.0 / s;
    else if (s > 0.0)
        f = s;
    if (uw <= 0 || uh <= 0) {
        *w = *h = 0;
        return;
    }
    *w = (int)(uw * f + 0.5);
    *h = (int)(uh * f + 0.5);
    if (*w < 1) *w = 1;
    if (*h < 1) *h = 1;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeScreenCapture(JNIEnv *env, jclass cls, jdouble scale)
{
    scale_setting = scale;
    dlog(env, cls, "initializeScreenCapture scale %f", scale);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setUnscaledDimensions(JNIEnv *env, jclass cls, jint w, jint h)
{
    unscaled_w = w;
    unscaled_h = h;
    dlog(env, cls, "setUnscaledDimensions %dx%d", w, h);
}

JNIEXPORT jintArray JNICALL Java_co_garlador_garlador_JNI_native_1getSize(JNIEnv *env, jclass cls)
{
    jint size[2];
    int w, h;
    jintArray a = (*env)->NewIntArray(env, 2);

    scaled_size(&w, &h);
    size[0] = w;
    size[1] = h;
    if (a)
        (*env)->SetIntArrayRegion(env, a, 0, 2, size);
    return a;
}

/* ------------------------------------------------------------------ PNG frames */

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static int png_chunk(FILE *f, const char *type, const unsigned char *data, uint32_t len)
{
    unsigned char head[8], crc[4];
    uLong c = crc32(0L, (const Bytef *)type, 4);

    if (len)
        c = crc32(c, data, len);
    put32(head, len);
    memcpy(head + 4, type, 4);
    put32(crc, (uint32_t)c);
    return fwrite(head, 1, 8, f) == 8 && (len == 0 || fwrite(data, 1, len, f) == len)
        && fwrite(crc, 1, 4, f) == 4;
}

/* Writes w x h RGBA pixels (premultiplied, as Android gives them) as an 8-bit RGBA PNG. */
static int write_png(const char *path, const unsigned char *px, int w, int h, int flip)
{
    static const unsigned char sig[8] = { 137, 'P', 'N', 'G', 13, 10, 26, 10 };
    size_t stride = (size_t)w * 4 + 1, x;
    size_t raw_len = stride * h;
    uLongf z_len = compressBound(raw_len);
    unsigned char *raw = malloc(raw_len), *z = malloc(z_len), ihdr[13];
    FILE *f = NULL;
    int y, ok = 0;

    if (!raw || !z)
        goto done;
    for (y = 0; y < h; y++) {
        const unsigned char *src = px + (size_t)(flip ? h - 1 - y : y) * w * 4;
        unsigned char *row = raw + stride * y + 1;
        memcpy(row, src, (size_t)w * 4);
        for (x = 0; x < (size_t)w * 4; x += 4) {
            unsigned a = row[x + 3];
            if (a != 0 && a != 255) {   /* undo premultiplication */
                int c;
                for (c = 0; c < 3; c++) {
                    unsigned v = (row[x + c] * 255u + a / 2) / a;
                    row[x + c] = v > 255 ? 255 : v;
                }
            }
        }
    }
    /* Filter "Up" (type 2) on every row but the first, bottom row first so the row above
     * is still unfiltered. */
    raw[0] = 0;
    for (y = h - 1; y > 0; y--) {
        unsigned char *row = raw + stride * y, *up = row - stride;
        row[0] = 2;
        for (x = 1; x < stride; x++)
            row[x] = (unsigned char)(row[x] - up[x]);
    }
    if (compress2(z, &z_len, raw, raw_len, Z_BEST_SPEED) != Z_OK)
        goto done;
    put32(ihdr, w);
    put32(ihdr + 4, h);
    ihdr[8] = 8;   /* bit depth */
    ihdr[9] = 6;   /* colour type RGBA */
    ihdr[10] = ihdr[11] = ihdr[12] = 0;
    f = fopen(path, "wb");
    if (!f)
        goto done;
    ok = fwrite(sig, 1, 8, f) == 8 && png_chunk(f, "IHDR", ihdr, 13)
        && png_chunk(f, "IDAT", z, (uint32_t)z_len) && png_chunk(f, "IEND", NULL, 0);
    if (fclose(f) != 0)
        ok = 0;
    if (!ok)
        remove(path);
done:
    free(raw);
    free(z);
    return ok;
}

static jboolean save_frame(JNIEnv *env, jclass cls, jbyteArray data, jstring dir, jint index, int flip)
{
    int w, h, ok;
    const char *d;
    char *path;
    jbyte *px;

    scaled_size(&w, &h);
    if (!data || !dir || w <= 0 || h <= 0) {
        dlog(env, cls, "saveFrame: no size or no data");
        return JNI_FALSE;
    }
    if ((*env)->GetArrayLength(env, data) < (jsize)((size_t)w * h * 4)) {
        dlog(env, cls, "saveFrame: %d bytes are fewer than %dx%d pixels",
             (int)(*env)->GetArrayLength(env, data), w, h);
        return JNI_FALSE;
    }
    d = (*env)->GetStringUTFChars(env, dir, NULL);
    if (!d)
        return JNI_FALSE;
    path = malloc(strlen(d) + 16);
    if (path)
        sprintf(path, "%s/%d", d, (int)index);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    px = (*env)->GetByteArrayElements(env, data, NULL);
    ok = path && px && write_png(path, (const unsigned char *)px, w, h, flip);
    if (px)
        (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
    if (!ok)
        dlog(env, cls, "saveFrame: could not write %s", path ? path : "(no memory)");
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1saveFrame(JNIEnv *env, jclass cls, jbyteArray data, jstring dir, jint index)
{
    return save_frame(env, cls, data, dir, index, 0);
}

JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1saveFrameFlip(JNIEnv *env, jclass cls, jbyteArray data, jstring dir, jint index, jboolean flip)
{
    return save_frame(env, cls, data, dir, index, flip ? 1 : 0);
}

/* ------------------------------------------------------------------ GIF */

/* Colour tables, by GifColorTable.libValue:
 *   0 DYNAMIC: up to 256 colours by median cut over the analysed frames (5-bit histogram);
 *   1 6x7x6 levels of R, G, B (252 colours);
 *   2 web-safe 6x6x6 (216 colours).
 * Any other value is taken as 1. */
enum { TABLE_DYNAMIC = 0, TABLE_676 = 1, TABLE_WEB = 2 };

#define BINS 32768   /* 5 bits per channel */
#define BIN(r, g, b) ((((r) >> 3) << 10) | (((g) >> 3) << 5) | ((b) >> 3))

typedef struct { uint64_t n, r, g, b; } bin_t;

static struct {
    int active, w, h, table, frames, error;
    char *path;
    FILE *f;
    bin_t *hist;                 /* DYNAMIC only, until the palette is built */
    unsigned char pal[256 * 3];
    int npal;
    short map[BINS];             /* bin -> palette index, -1 unknown yet */
    unsigned char *idx;          /* one frame of palette indices */
} gif;

static void gif_free(void)
{
    if (gif.f) {                 /* never finished: drop the partial file */
        fclose(gif.f);
        if (gif.path)
            remove(gif.path);
    }
    free(gif.path);
    free(gif.hist);
    free(gif.idx);
    memset(&gif, 0, sizeof gif);
}

static int nearest(int r, int g, int b)
{
    int i, best = 0, bestd = 1 << 30;
    for (i = 0; i < gif.npal; i++) {
        int dr = r - gif.pal[3 * i], dg = g - gif.pal[3 * i + 1], db = b - gif.pal[3 * i + 2];
        int d = dr * dr + dg * dg + db * db;
        if (d < bestd) {
            bestd = d;
            best = i;
        }
    }
    return best;
}

static void fixed_palette(int nr, int ng, int nb)
{
    int r, g, b, n = 0;
    for (r = 0; r < nr; r++)
        for (g = 0; g < ng; g++)
            for (b = 0; b < nb; b++, n++) {
                gif.pal[3 * n] = r * 255 / (nr - 1);
                gif.pal[3 * n + 1] = g * 255 / (ng - 1);
                gif.pal[3 * n + 2] = b * 255 / (nb - 1);
            }
    gif.npal = n;
}

static void analyze(const unsigned char *px)
{
    size_t i, n = (size_t)gif.w * gif.h;
    for (i = 0; i < n; i++, px += 4) {
        bin_t *e = &gif.hist[BIN(px[0], px[1], px[2])];
        e->n++;
        e->r += px[0];
        e->g += px[1];
        e->b += px[2];
    }
}

/* Median cut: boxes of histogram bins, split the box with the largest count x extent at the
 * weighted median of its widest channel, until 256 boxes. A box's colour is its pixels' mean,
 * so frames of up to 256 colours (in distinct bins) keep their exact colours. */
static int *cut_bins;
static int cut_channel;

static int bin_chan(int bin, int c)
{
    return (bin >> (10 - 5 * c)) & 31;
}

static int cmp_bins(const void *a, const void *b)
{
    return bin_chan(*(const int *)a, cut_channel) - bin_chan(*(const int *)b, cut_channel);
}

typedef struct { int lo, hi, chan; uint64_t n, score; } box_t;

static void box_stats(box_t *bx)
{
    int lo[3] = { 31, 31, 31 }, hi[3] = { 0, 0, 0 }, i, c;
    bx->n = 0;
    for (i = bx->lo; i < bx->hi; i++) {
        bx->n += gif.hist[cut_bins[i]].n;
        for (c = 0; c < 3; c++) {
            int v = bin_chan(cut_bins[i], c);
            if (v < lo[c]) lo[c] = v;
            if (v > hi[c]) hi[c] = v;
        }
    }
    bx->chan = 0;
    for (c = 1; c < 3; c++)
        if (hi[c] - lo[c] > hi[bx->chan] - lo[bx->chan])
            bx->chan = c;
    bx->score = bx->hi - bx->lo > 1 ? bx->n * (uint64_t)(hi[bx->chan] - lo[bx->chan] + 1) : 0;
}

static int dynamic_palette(void)
{
    box_t boxes[256];
    int nbins = 0, nboxes = 1, i, j;

    cut_bins = malloc(sizeof(int) * BINS);
    if (!cut_bins)
        return 0;
    for (i = 0; i < BINS; i++)
        if (gif.hist[i].n)
            cut_bins[nbins++] = i;
    if (nbins == 0) {
        gif.npal = 1;   /* black */
        free(cut_bins);
        return 1;
    }
    boxes[0].lo = 0;
    boxes[0].hi = nbins;
    box_stats(&boxes[0]);
    while (nboxes < 256) {
        box_t *bx = NULL;
        uint64_t half, sum = 0;
        int m;
        for (i = 0; i < nboxes; i++)
            if (boxes[i].score && (!bx || boxes[i].score > bx->score))
                bx = &boxes[i];
        if (!bx)
            break;
        cut_channel = bx->chan;
        qsort(cut_bins + bx->lo, bx->hi - bx->lo, sizeof(int), cmp_bins);
        half = bx->n / 2;
        for (m = bx->lo + 1; m < bx->hi - 1; m++) {   /* split point: lo < m < hi */
            sum += gif.hist[cut_bins[m - 1]].n;
            if (sum >= half)
                break;
        }
        boxes[nboxes].lo = m;
        boxes[nboxes].hi = bx->hi;
        bx->hi = m;
        box_stats(bx);
        box_stats(&boxes[nboxes]);
        nboxes++;
    }
    for (i = 0; i < nboxes; i++) {
        uint64_t n = 0, r = 0, g = 0, b = 0;
        for (j = boxes[i].lo; j < boxes[i].hi; j++) {
            bin_t *e = &gif.hist[cut_bins[j]];
            n += e->n; r += e->r; g += e->g; b += e->b;
        }
        gif.pal[3 * i] = (r + n / 2) / n;
        gif.pal[3 * i + 1] = (g + n / 2) / n;
        gif.pal[3 * i + 2] = (b + n / 2) / n;
    }
    gif.npal = nboxes;
    /* Analysed bins go to the entry nearest their mean colour. */
    for (i = 0; i < nbins; i++) {
        bin_t *e = &gif.hist[cut_bins[i]];
        gif.map[cut_bins[i]] = nearest((e->r + e->n / 2) / e->n, (e->g + e->n / 2) / e->n,
                                       (e->b + e->n / 2) / e->n);
    }
    free(cut_bins);
    cut_bins = NULL;
    return 1;
}

/* LZW output: codes packed LSB first into data sub-blocks of up to 255 bytes. */
typedef struct { FILE *f; unsigned char blk[255]; int n, bits; uint32_t acc; } bitout_t;

static void put_byte(bitout_t *o, int c)
{
    o->blk[o->n++] = (unsigned char)c;
    if (o->n == 255) {
        fputc(255, o->f);
        fwrite(o->blk, 1, 255, o->f);
        o->n = 0;
    }
}

static void put_code(bitout_t *o, int code, int size)
{
    o->acc |= (uint32_t)code << o->bits;
    o->bits += size;
    while (o->bits >= 8) {
        put_byte(o, o->acc & 255);
        o->acc >>= 8;
        o->bits -= 8;
    }
}

#define HASH_SIZE 8192
static int32_t lzw_keys[HASH_SIZE];
static int16_t lzw_codes[HASH_SIZE];

/* Writes n indices (8-bit, minimum code size 8) as GIF LZW image data. */
static void lzw_write(FILE *f, const unsigned char *in, size_t n)
{
    enum { CLEAR = 256, EOI = 257 };
    bitout_t o = { f, { 0 }, 0, 0, 0 };
    int size = 9, next = EOI + 1, prefix;
    size_t i;

    fputc(8, f);
    memset(lzw_keys, 0xff, sizeof lzw_keys);
    put_code(&o, CLEAR, size);
    prefix = in[0];
    for (i = 1; i < n; i++) {
        int c = in[i];
        int32_t key = (prefix << 8) | c;
        uint32_t h = ((uint32_t)key * 2654435761u) >> 19;
        while (lzw_keys[h] != -1 && lzw_keys[h] != key)
            h = (h + 1) & (HASH_SIZE - 1);
        if (lzw_keys[h] == key) {
            prefix = lzw_codes[h];
            continue;
        }
        put_code(&o, prefix, size);
        /* The decoder adds its entry one code later, so it widens after reading this code
         * exactly when next reaches 1 << size here. */
        if (next == (1 << size) && size < 12)
            size++;
        if (next < 4096) {
            lzw_keys[h] = key;
            lzw_codes[h] = next++;
        } else {                 /* table full: start over */
            put_code(&o, CLEAR, size);
            memset(lzw_keys, 0xff, sizeof lzw_keys);
            size = 9;
            next = EOI + 1;
        }
        prefix = c;
    }
    put_code(&o, prefix, size);
    if (next == (1 << size) && size < 12)
        size++;
    put_code(&o, EOI, size);
    if (o.bits > 0)
        put_byte(&o, o.acc & 255);
    if (o.n > 0) {
        fputc(o.n, f);
        fwrite(o.blk, 1, o.n, f);
    }
    fputc(0, f);                 /* block terminator */
}

static void put16(FILE *f, int v)
{
    fputc(v & 255, f);
    fputc((v >> 8) & 255, f);
}

/* Opens the file and writes the header, global colour table and looping extension. */
static int gif_start(void)
{
    static const unsigned char loop[19] = { 0x21, 0xff, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E',
                                            '2', '.', '0', 3, 1, 0, 0, 0 };
    if (gif.table == TABLE_DYNAMIC && !dynamic_palette())
        return 0;
    free(gif.hist);
    gif.hist = NULL;
    gif.idx = malloc((size_t)gif.w * gif.h);
    gif.f = gif.idx ? fopen(gif.path, "wb") : NULL;
    if (!gif.f)
        return 0;
    fwrite("GIF89a", 1, 6, gif.f);
    put16(gif.f, gif.w);
    put16(gif.f, gif.h);
    fputc(0xf7, gif.f);          /* global table, 8-bit colour, 256 entries */
    fputc(0, gif.f);             /* background index */
    fputc(0, gif.f);             /* aspect ratio */
    fwrite(gif.pal, 1, sizeof gif.pal, gif.f);
    fwrite(loop, 1, sizeof loop, gif.f);   /* loop count 0: forever */
    return 1;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeGif(JNIEnv *env, jclass cls, jint w, jint h, jstring path, jint table)
{
    const char *p;

    gif_free();
    if (w <= 0 || h <= 0 || w > 65535 || h > 65535 || !path) {
        dlog(env, cls, "initializeGif: bad size %dx%d", w, h);
        return;
    }
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p)
        return;
    gif.path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    gif.w = w;
    gif.h = h;
    gif.table = table == TABLE_DYNAMIC || table == TABLE_WEB ? table : TABLE_676;
    memset(gif.map, 0xff, sizeof gif.map);
    if (gif.table == TABLE_DYNAMIC)
        gif.hist = calloc(BINS, sizeof(bin_t));
    else if (gif.table == TABLE_WEB)
        fixed_palette(6, 6, 6);
    else
        fixed_palette(6, 7, 6);
    gif.active = gif.path && (gif.table != TABLE_DYNAMIC || gif.hist);
    dlog(env, cls, "initializeGif %dx%d table %d -> %s", w, h, gif.table, gif.path);
}

/* Takes an array of at least w*h*4 bytes, or throws IllegalArgumentException. */
static jbyte *gif_pixels(JNIEnv *env, jbyteArray data)
{
    if (!gif.active) {
        throw_java(env, "java/lang/IllegalStateException", "GIF not initialized");
        return NULL;
    }
    if (!data || (*env)->GetArrayLength(env, data) < (jsize)((size_t)gif.w * gif.h * 4)) {
        throw_java(env, "java/lang/IllegalArgumentException", "frame smaller than the GIF");
        return NULL;
    }
    return (*env)->GetByteArrayElements(env, data, NULL);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1analyzeGifFrame(JNIEnv *env, jclass cls, jbyteArray data)
{
    jbyte *px;

    /* Nothing to do for a fixed table or once frames are written; a bad frame is skipped. */
    if (!gif.active || !gif.hist || gif.f)
        return;
    if (!data || (*env)->GetArrayLength(env, data) < (jsize)((size_t)gif.w * gif.h * 4)) {
        dlog(env, cls, "analyzeGifFrame: frame smaller than the GIF, skipped");
        return;
    }
    px = (*env)->GetByteArrayElements(env, data, NULL);
    if (!px)
        return;
    analyze((const unsigned char *)px);
    (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1addGifFrame(JNIEnv *env, jclass cls, jbyteArray data, jint ms)
{
    const unsigned char *p;
    size_t i, n = (size_t)gif.w * gif.h;
    int delay = ms <= 0 ? 0 : ms >= 655350 ? 65535 : (ms + 5) / 10;
    jbyte *px = gif_pixels(env, data);

    if (!px)
        return;
    p = (const unsigned char *)px;
    if (!gif.f && !gif.error) {
        if (gif.hist) {          /* DYNAMIC with no analysed frame: use this one */
            for (i = 0; i < BINS && !gif.hist[i].n; i++)
                ;
            if (i == BINS)
                analyze(p);
        }
        if (!gif_start()) {
            gif.error = 1;
            dlog(env, cls, "addGifFrame: could not start %s", gif.path);
        }
    }
    if (gif.error) {
        (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
        return;
    }
    for (i = 0; i < n; i++, p += 4) {
        int b = BIN(p[0], p[1], p[2]);
        if (gif.map[b] < 0)
            gif.map[b] = nearest((p[0] & 0xf8) | 4, (p[1] & 0xf8) | 4, (p[2] & 0xf8) | 4);
        gif.idx[i] = (unsigned char)gif.map[b];
    }
    (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);

    /* Graphic control extension: disposal "leave in place", delay in 1/100 s. */
    fputc(0x21, gif.f); fputc(0xf9, gif.f); fputc(4, gif.f); fputc(1 << 2, gif.f);
    put16(gif.f, delay);
    fputc(0, gif.f); fputc(0, gif.f);
    /* Image descriptor: the whole screen, no local table. */
    fputc(0x2c, gif.f);
    put16(gif.f, 0); put16(gif.f, 0); put16(gif.f, gif.w); put16(gif.f, gif.h);
    fputc(0, gif.f);
    lzw_write(gif.f, gif.idx, n);
    gif.frames++;
}

JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1persistGif(JNIEnv *env, jclass cls)
{
    int ok = gif.active && gif.f && !gif.error && gif.frames > 0;

    if (ok) {
        fputc(0x3b, gif.f);      /* trailer */
        ok = !ferror(gif.f);
        if (fclose(gif.f) != 0)
            ok = 0;
        gif.f = NULL;
        if (!ok)
            remove(gif.path);
    }
    dlog(env, cls, "persistGif %s: %d frames, %s", gif.path ? gif.path : "-", gif.frames,
         ok ? "ok" : "failed");
    gif_free();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------ OpenGL capture */

/*
 * STAND-IN for a GPU read-back. On a device these read the game's OpenGL frame buffer on its
 * render thread (calling the Java method set by setRenderThreadInitMethod there) and hand the
 * pixels to readFrame. No machine here has a GPU, so they only keep what they are given and
 * readFrame gives no frame (null), which the Java side treats as a skipped frame.
 */
static jobject render_init_target;       /* global ref */
static char render_init_method[128];
static char capture_backend[32];

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initCapture(JNIEnv *env, jclass cls, jdouble scale, jstring backend)
{
    const char *s = backend ? (*env)->GetStringUTFChars(env, backend, NULL) : NULL;

    scale_setting = scale;
    snprintf(capture_backend, sizeof capture_backend, "%s", s ? s : "");
    if (s)
        (*env)->ReleaseStringUTFChars(env, backend, s);
    dlog(env, cls, "initCapture %s scale %f (stand-in, no GPU)", capture_backend, scale);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setRenderThreadInitMethod(JNIEnv *env, jclass cls, jobject target, jstring method)
{
    const char *s = method ? (*env)->GetStringUTFChars(env, method, NULL) : NULL;

    if (render_init_target)
        (*env)->DeleteGlobalRef(env, render_init_target);
    render_init_target = target ? (*env)->NewGlobalRef(env, target) : NULL;
    snprintf(render_init_method, sizeof render_init_method, "%s", s ? s : "");
    if (s)
        (*env)->ReleaseStringUTFChars(env, method, s);
}

JNIEXPORT jbyteArray JNICALL Java_co_garlador_garlador_JNI_native_1readFrame(JNIEnv *env, jclass cls, jbyteArray data)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initRenderThread(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1notifyRenderComplete(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1signalCaptureSemaphore(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1resetCaptureBuffers(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initBackgroundCaptureThread(JNIEnv *env, jclass cls)
{
}
