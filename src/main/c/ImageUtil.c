/*
 * Native side of de.lanlenix.firecapture.util.ImageUtil (libImageUtil.so, System.loadLibrary).
 *
 * Mono frames are byte arrays of width * height pixels, one byte each, or two bytes each (16 bit,
 * low byte first) when the array holds twice as many bytes; thresholds compare the 8-bit value
 * (the high byte of a 16-bit pixel). Colour frames are int arrays of 0xRRGGBB pixels.
 *
 * Derotation: the planet is a disc (an ellipse, for a flattened planet) found around its centre
 * from the pixels above the threshold. Each row of the disc is a circle of latitude; a pixel at
 * x = cx + half * sin(longitude) is moved along its row to the longitude plus the angle, so a
 * positive angle turns the visible face towards +x (left to right). Pixels that come from behind
 * the limb get the border value set by libSetBorder.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS 1
#define NONE 0
#define FAILURE -1
#define DEROTATE_NO_CENTRE 2
#define DEROTATE_NO_EXTENT 3
/* a disc edge is where this many pixels in a row are at or below the threshold */
#define EDGE_RUN 3
#define MIN_RADIUS 3

static int border = 0;
static int xCenter = 0;
static int yCenter = 0;

typedef struct {
	unsigned char *bytes;	/* mono pixels, or NULL */
	jint *rgb;		/* colour pixels, or NULL */
	int bpp;		/* bytes per mono pixel */
	int w, h;
} Image;

/* 8-bit brightness: the mono value, or the brightest channel of a colour pixel */
static int brightness(const Image *img, int x, int y)
{
	const int i = y * img->w + x;
	if (img->rgb != NULL) {
		const int p = img->rgb[i];
		int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
		int m = r > g ? r : g;
		return m > b ? m : b;
	}
	return img->bpp == 2 ? img->bytes[2 * i + 1] : img->bytes[i];
}

static int bytesPerPixel(jsize length, int w, int h)
{
	const long pixels = (long) w * h;
	if (w <= 0 || h <= 0 || length < pixels) return 0;
	return length >= 2 * pixels ? 2 : 1;
}

/* the last pixel above the threshold walking from (x, y) by (dx, dy), stopping at the box */
static int edge(const Image *img, int x, int y, int dx, int dy, int threshold,
	int left, int top, int right, int bottom)
{
	int last = dx != 0 ? x : y;
	int below = 0;
	while (x >= left && x < right && y >= top && y < bottom && below < EDGE_RUN) {
		if (brightness(img, x, y) > threshold) {
			last = dx != 0 ? x : y;
			below = 0;
		} else {
			below++;
		}
		x += dx;
		y += dy;
	}
	return last;
}

/*
 * Finds the disc in the box [left, right) x [top, bottom): its centre (the mean of the pixels above
 * the threshold unless a centre inside the box is given), then its extent along the centre row and
 * column, and the centre again as the middle of that extent.
 */
static int findDisc(const Image *img, int left, int top, int right, int bottom, int xc, int yc,
	int threshold, double *cx, double *cy, double *rx, double *ry)
{
	int x, y, pass;
	int x0, x1, y0, y1;

	if ((xc == 0 && yc == 0) || xc < left || xc >= right || yc < top || yc >= bottom) {
		long sx = 0, sy = 0, count = 0;
		for (y = top; y < bottom; y++) {
			for (x = left; x < right; x++) {
				if (brightness(img, x, y) > threshold) {
					sx += x;
					sy += y;
					count++;
				}
			}
		}
		if (count == 0) return DEROTATE_NO_CENTRE;
		xc = (int) (sx / count);
		yc = (int) (sy / count);
	}
	for (pass = 0; pass < 2; pass++) {
		x0 = edge(img, xc, yc, -1, 0, threshold, left, top, right, bottom);
		x1 = edge(img, xc, yc, 1, 0, threshold, left, top, right, bottom);
		y0 = edge(img, xc, yc, 0, -1, threshold, left, top, right, bottom);
		y1 = edge(img, xc, yc, 0, 1, threshold, left, top, right, bottom);
		xc = (x0 + x1) / 2;
		yc = (y0 + y1) / 2;
	}
	*cx = (x0 + x1) / 2.0;
	*cy = (y0 + y1) / 2.0;
	*rx = (x1 - x0 + 1) / 2.0;
	*ry = (y1 - y0 + 1) / 2.0;
	if (*rx < MIN_RADIUS || *ry < MIN_RADIUS) return DEROTATE_NO_EXTENT;
	return SUCCESS;
}

/* linear interpolation between the pixels of one saved row */
static void sampleMono(const unsigned char *row, int bpp, int w, double xs, unsigned char *dst)
{
	int x0 = (int) floor(xs);
	double f = xs - x0;
	int x1 = x0 + 1;
	double v;
	if (x0 < 0) x0 = 0;
	if (x1 > w - 1) x1 = w - 1;
	if (x0 > w - 1) x0 = w - 1;
	if (bpp == 2) {
		const int a = row[2 * x0] | (row[2 * x0 + 1] << 8);
		const int b = row[2 * x1] | (row[2 * x1 + 1] << 8);
		const int s = (int) (a + (b - a) * f + 0.5);
		dst[0] = (unsigned char) (s & 0xff);
		dst[1] = (unsigned char) (s >> 8);
	} else {
		v = row[x0] + (row[x1] - row[x0]) * f;
		dst[0] = (unsigned char) (v + 0.5);
	}
}

static jint sampleColor(const jint *row, int w, double xs)
{
	int x0 = (int) floor(xs);
	double f = xs - x0;
	int x1 = x0 + 1;
	int shift;
	jint out;
	if (x0 < 0) x0 = 0;
	if (x1 > w - 1) x1 = w - 1;
	if (x0 > w - 1) x0 = w - 1;
	out = row[x0] & 0xff000000;
	for (shift = 0; shift <= 16; shift += 8) {
		const int a = (row[x0] >> shift) & 0xff;
		const int b = (row[x1] >> shift) & 0xff;
		out |= ((int) (a + (b - a) * f + 0.5)) << shift;
	}
	return out;
}

/* moves the pixels of the disc along their rows by the rotation angle (degrees) */
static void derotateDisc(Image *img, double cx, double cy, double rx, double ry, double angle,
	int left, int top, int right, int bottom)
{
	const double a = angle * M_PI / 180.0;
	const int rowBytes = img->rgb != NULL ? img->w * (int) sizeof(jint) : img->w * img->bpp;
	unsigned char *saved = malloc(rowBytes);
	int x, y;

	if (saved == NULL) return;
	for (y = top; y < bottom; y++) {
		const double v = (y - cy) / ry;
		double half;
		if (v <= -1.0 || v >= 1.0) continue;
		half = rx * sqrt(1.0 - v * v);
		if (img->rgb != NULL)
			memcpy(saved, img->rgb + (size_t) y * img->w, rowBytes);
		else
			memcpy(saved, img->bytes + (size_t) y * img->w * img->bpp, rowBytes);
		for (x = left; x < right; x++) {
			const double s = (x - cx) / half;
			double lon;
			if (s <= -1.0 || s >= 1.0) continue;
			lon = asin(s) - a;
			if (img->rgb != NULL) {
				jint *dst = img->rgb + (size_t) y * img->w + x;
				if (lon < -M_PI / 2 || lon > M_PI / 2)
					*dst = (*dst & 0xff000000) | (border << 16) | (border << 8) | border;
				else
					*dst = sampleColor((const jint *) saved, img->w, cx + half * sin(lon));
			} else {
				unsigned char *dst = img->bytes + ((size_t) y * img->w + x) * img->bpp;
				if (lon < -M_PI / 2 || lon > M_PI / 2) {
					if (img->bpp == 2) {
						dst[0] = 0;
						dst[1] = (unsigned char) border;
					} else {
						dst[0] = (unsigned char) border;
					}
				} else {
					sampleMono(saved, img->bpp, img->w, cx + half * sin(lon), dst);
				}
			}
		}
	}
	free(saved);
}

JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libDeRotate(JNIEnv *env, jclass cls,
	jbyteArray byteBuffer, jint width, jint height, jint left, jint bottom, jint right, jint top,
	jint x_centre, jint y_centre, jint threshhold, jdouble angle)
{
	Image img;
	double cx, cy, rx, ry;
	int result;

	if (byteBuffer == NULL) return FAILURE;
	img.bpp = bytesPerPixel((*env)->GetArrayLength(env, byteBuffer), width, height);
	if (img.bpp == 0) return FAILURE;
	/* the box runs from left/bottom (smallest row) to right/top, clipped to the frame */
	if (left < 0) left = 0;
	if (bottom < 0) bottom = 0;
	if (right > width) right = width;
	if (top > height) top = height;
	if (right <= left || top <= bottom) return FAILURE;

	img.rgb = NULL;
	img.w = width;
	img.h = height;
	img.bytes = (*env)->GetPrimitiveArrayCritical(env, byteBuffer, NULL);
	if (img.bytes == NULL) return FAILURE;
	result = findDisc(&img, left, bottom, right, top, x_centre, y_centre, threshhold, &cx, &cy, &rx, &ry);
	if (result == SUCCESS)
		derotateDisc(&img, cx, cy, rx, ry, angle, left, bottom, right, top);
	(*env)->ReleasePrimitiveArrayCritical(env, byteBuffer, img.bytes, 0);
	return result;
}

JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libDeRotateColor(JNIEnv *env, jclass cls,
	jintArray rgbBuffer, jint width, jint height, jint threshhold, jdouble angle)
{
	Image img;
	double cx, cy, rx, ry;
	int result;

	if (rgbBuffer == NULL || width <= 0 || height <= 0
		|| (*env)->GetArrayLength(env, rgbBuffer) < (jsize) ((long) width * height)) return FAILURE;
	img.bytes = NULL;
	img.bpp = 4;
	img.w = width;
	img.h = height;
	img.rgb = (*env)->GetPrimitiveArrayCritical(env, rgbBuffer, NULL);
	if (img.rgb == NULL) return FAILURE;
	result = findDisc(&img, 0, 0, width, height, 0, 0, threshhold, &cx, &cy, &rx, &ry);
	if (result == SUCCESS)
		derotateDisc(&img, cx, cy, rx, ry, angle, 0, 0, width, height);
	(*env)->ReleasePrimitiveArrayCritical(env, rgbBuffer, img.rgb, 0);
	return result;
}

/* 16-bit pixels (low byte first) divided by scale into 8-bit pixels, saturating at 255 */
JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libConvert16Bit(JNIEnv *env, jclass cls,
	jbyteArray src, jbyteArray dst, jint scale)
{
	unsigned char *s, *d;
	jsize n, i;

	if (src == NULL || dst == NULL || scale <= 0) return FAILURE;
	n = (*env)->GetArrayLength(env, src) / 2;
	if ((*env)->GetArrayLength(env, dst) < n) n = (*env)->GetArrayLength(env, dst);
	s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
	d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
	if (s != NULL && d != NULL) {
		for (i = 0; i < n; i++) {
			const int v = (s[2 * i] | (s[2 * i + 1] << 8)) / scale;
			d[i] = (unsigned char) (v > 255 ? 255 : v);
		}
	}
	if (d != NULL) (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
	if (s != NULL) (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
	return s != NULL && d != NULL ? SUCCESS : FAILURE;
}

/*
 * Shifts a frame in place so that the pixel at (x + xOffset, y + yOffset) lands at (x, y); what
 * comes from outside the frame is 0.
 */
static void shift(unsigned char *p, int bpp, int w, int h, int xOffset, int yOffset)
{
	const size_t rowBytes = (size_t) w * bpp;
	int y;
	/* walk the rows in the direction that reads each source row before it is overwritten */
	const int first = yOffset >= 0 ? 0 : h - 1;
	const int step = yOffset >= 0 ? 1 : -1;

	for (y = first; y >= 0 && y < h; y += step) {
		unsigned char *dst = p + (size_t) y * rowBytes;
		const int sy = y + yOffset;
		int count, from, to;
		if (sy < 0 || sy >= h || xOffset >= w || xOffset <= -w) {
			memset(dst, 0, rowBytes);
			continue;
		}
		/* columns to = max(0, -xOffset) .. from the source column to + xOffset */
		to = xOffset < 0 ? -xOffset : 0;
		from = to + xOffset;
		count = w - (xOffset < 0 ? -xOffset : xOffset);
		memmove(dst + (size_t) to * bpp, p + (size_t) sy * rowBytes + (size_t) from * bpp, (size_t) count * bpp);
		if (xOffset > 0)
			memset(dst + (size_t) count * bpp, 0, (size_t) xOffset * bpp);
		else if (xOffset < 0)
			memset(dst, 0, (size_t) -xOffset * bpp);
	}
}

JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libAlignImage(JNIEnv *env, jclass cls,
	jbyteArray bytePixels, jint w, jint h, jint xOffset, jint yOffset)
{
	unsigned char *p;
	int bpp;

	if (bytePixels == NULL) return FAILURE;
	bpp = bytesPerPixel((*env)->GetArrayLength(env, bytePixels), w, h);
	if (bpp == 0) return FAILURE;
	p = (*env)->GetPrimitiveArrayCritical(env, bytePixels, NULL);
	if (p == NULL) return FAILURE;
	shift(p, bpp, w, h, xOffset, yOffset);
	(*env)->ReleasePrimitiveArrayCritical(env, bytePixels, p, 0);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libAlignColorImage(JNIEnv *env, jclass cls,
	jintArray rgbPixels, jint w, jint h, jint xOffset, jint yOffset)
{
	unsigned char *p;

	if (rgbPixels == NULL || w <= 0 || h <= 0
		|| (*env)->GetArrayLength(env, rgbPixels) < (jsize) ((long) w * h)) return FAILURE;
	p = (*env)->GetPrimitiveArrayCritical(env, rgbPixels, NULL);
	if (p == NULL) return FAILURE;
	shift(p, sizeof(jint), w, h, xOffset, yOffset);
	(*env)->ReleasePrimitiveArrayCritical(env, rgbPixels, p, 0);
	return SUCCESS;
}

JNIEXPORT void JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libMemcpy(JNIEnv *env, jclass cls,
	jbyteArray src, jbyteArray dst)
{
	jsize n;
	void *s, *d;

	if (src == NULL || dst == NULL) return;
	n = (*env)->GetArrayLength(env, src);
	if ((*env)->GetArrayLength(env, dst) < n) n = (*env)->GetArrayLength(env, dst);
	s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
	d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
	if (s != NULL && d != NULL) memcpy(d, s, n);
	if (d != NULL) (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
	if (s != NULL) (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

/* brightness given to the pixels that a derotation brings round the limb */
JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libSetBorder(JNIEnv *env, jclass cls, jint value)
{
	border = value < 0 ? 0 : value > 255 ? 255 : value;
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libGetXCenter(JNIEnv *env, jclass cls)
{
	return xCenter;
}

JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libGetYCenter(JNIEnv *env, jclass cls)
{
	return yCenter;
}

/*
 * Mean position of the pixels above the threshold, sampling every step pixels in both directions;
 * kept for libGetXCenter/libGetYCenter. NONE when no sample is above the threshold.
 */
static jint centre(const Image *img, int threshold, int step)
{
	long sx = 0, sy = 0, count = 0;
	int x, y;
	if (step < 1) step = 1;
	for (y = 0; y < img->h; y += step) {
		for (x = 0; x < img->w; x += step) {
			if (brightness(img, x, y) > threshold) {
				sx += x;
				sy += y;
				count++;
			}
		}
	}
	if (count == 0) return NONE;
	xCenter = (int) (sx / count);
	yCenter = (int) (sy / count);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libGetCentreMono(JNIEnv *env, jclass cls,
	jbyteArray bytePixels, jint width, jint height, jint threshold, jint step)
{
	Image img;
	jint result;

	if (bytePixels == NULL) return FAILURE;
	img.bpp = bytesPerPixel((*env)->GetArrayLength(env, bytePixels), width, height);
	if (img.bpp == 0) return FAILURE;
	img.rgb = NULL;
	img.w = width;
	img.h = height;
	img.bytes = (*env)->GetPrimitiveArrayCritical(env, bytePixels, NULL);
	if (img.bytes == NULL) return FAILURE;
	result = centre(&img, threshold, step);
	(*env)->ReleasePrimitiveArrayCritical(env, bytePixels, img.bytes, JNI_ABORT);
	return result;
}

/* like the Java getBarycentreRGB, the colour centre tests the red channel */
JNIEXPORT jint JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libGetCentreColor(JNIEnv *env, jclass cls,
	jintArray rgbPixels, jint width, jint height, jint threshold, jint step)
{
	long sx = 0, sy = 0, count = 0;
	jint *p;
	int x, y;

	if (rgbPixels == NULL || width <= 0 || height <= 0
		|| (*env)->GetArrayLength(env, rgbPixels) < (jsize) ((long) width * height)) return FAILURE;
	if (step < 1) step = 1;
	p = (*env)->GetPrimitiveArrayCritical(env, rgbPixels, NULL);
	if (p == NULL) return FAILURE;
	for (y = 0; y < height; y += step) {
		for (x = 0; x < width; x += step) {
			if (((p[y * width + x] >> 16) & 0xff) > threshold) {
				sx += x;
				sy += y;
				count++;
			}
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, rgbPixels, p, JNI_ABORT);
	if (count == 0) return NONE;
	xCenter = (int) (sx / count);
	yCenter = (int) (sy / count);
	return SUCCESS;
}

/* self-test: reports through ImageUtil.logFromNative how many pixels are above the threshold */
JNIEXPORT void JNICALL Java_de_lanlenix_firecapture_util_ImageUtil_libTest(JNIEnv *env, jclass cls,
	jintArray rgbPixels, jint treshold, jboolean test)
{
	jint count = 0;
	jsize n, i;
	jint *p;
	jmethodID log;

	if (rgbPixels == NULL || !test) return;
	n = (*env)->GetArrayLength(env, rgbPixels);
	p = (*env)->GetPrimitiveArrayCritical(env, rgbPixels, NULL);
	if (p == NULL) return;
	for (i = 0; i < n; i++) {
		Image img = {NULL, p + i, 4, 1, 1};
		if (brightness(&img, 0, 0) > treshold) count++;
	}
	(*env)->ReleasePrimitiveArrayCritical(env, rgbPixels, p, JNI_ABORT);
	log = (*env)->GetStaticMethodID(env, cls, "logFromNative", "(Ljava/lang/String;I)V");
	if (log == NULL) return;
	(*env)->CallStaticVoidMethod(env, cls, log, (*env)->NewStringUTF(env, "libTest: pixels above threshold"), count);
}
