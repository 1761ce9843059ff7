/*
 * Works on float[16] affine matrices as 3x4 row-major blocks with an implied bottom row of 0, 0,
 * 0, 1, so invert and multiply rewrite that row and transform borrows 12..14 for its output.
 * Alongside are vector lengths, a packed fixed-point number format used for depths, and a
 * per-channel color scale.
 */
package wobs.scene3d.player;

/**
 * Matrix and number helpers. Matrices are float[16], row-major affine (translation at 3, 7, 11);
 * only their 3x4 part is used, and 12..14 receive transform's results.
 */
public class Math3D
{
	/** Transposes the matrix's 3x4 part in place, giving GL's column order (with a clean last column) */
	public static float[] transpose(float[] m)
	{
		for (int i = 0; i < 3; i++)
			for (int j = i + 1; j < 4; j++)
			{
				float t = m[4 * i + j];
				// For j = 3 the translation m[4i+3] moves to m[12+i], where GL's column order
				// wants it, and its old slot becomes 0; the other pairs just swap.
				m[4 * i + j] = j < 3 ? m[4 * j + i] : 0;
				m[4 * j + i] = t;
			}
		m[15] = 1;
		return m;
	}

	/** Inverts the affine matrix in place; its bottom row becomes 0, 0, 0, 1 */
	public static float[] invert(float[] m)
	{
		// The rows of r form the adjugate of the 3x3 part, so r / det is its inverse; det is m's
		// first row dotted with r's first column (r[0], r[3], r[6]).
		float a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6], g = m[8], h = m[9], i = m[10];
		float[] r = {e * i - f * h, c * h - b * i, b * f - c * e,
				f * g - d * i, a * i - c * g, c * d - a * f,
				d * h - e * g, b * g - a * h, a * e - b * d};
		float det = a * r[0] + b * r[3] + c * r[6];
		// The translation must be read before the loop overwrites m[3], m[7] and m[11]; the new
		// one is -inverse(R) * t, built from rows already inverted.
		float tx = m[3], ty = m[7], tz = m[11];
		for (int k = 0; k < 3; k++)
		{
			for (int l = 0; l < 3; l++)
				m[4 * k + l] = r[3 * k + l] / det;
			m[4 * k + 3] = -(m[4 * k] * tx + m[4 * k + 1] * ty + m[4 * k + 2] * tz);
		}
		m[12] = m[13] = m[14] = 0;
		m[15] = 1;
		return m;
	}

	/** out = a * b */
	public static void multiply(float[] a, float[] b, float[] out)
	{
		// out is written while a and b are still read, so it must be a different array from both;
		// in column 3, a's own translation is added, as b's implied bottom row 0, 0, 0, 1
		// requires.
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 4; c++)
				out[4 * r + c] = a[4 * r] * b[c] + a[4 * r + 1] * b[4 + c] + a[4 * r + 2] * b[8 + c] + (c == 3 ? a[4 * r + 3] : 0);
		out[12] = out[13] = out[14] = 0;
		out[15] = 1;
	}

	/** Transforms a point (with m's translation) or a vector (without) by m; the result is left in m[12..14] */
	public static void transform(float x, float y, float z, float[] m, boolean point)
	{
		// After this, m's bottom row holds the result rather than 0, 0, 0; invert and multiply
		// reset it, and transpose overwrites it.
		for (int r = 0; r < 3; r++)
			m[12 + r] = m[4 * r] * x + m[4 * r + 1] * y + m[4 * r + 2] * z + (point ? m[4 * r + 3] : 0);
	}

	public static float length(float x, float y, float z)
	{
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

	public static float invLength(float x, float y, float z)
	{
		return 1 / length(x, y, z);
	}

	/**
	 * Encodes a float as a signed mantissa M over a 6-bit count e of fraction bits, (M << 6) | e,
	 * worth M / 2^e, e the largest (up to 63) that keeps |M| < 2^25
	 */
	public static int encodeFloat(float f)
	{
		// Example: f = 1 stops at e = 24, since 2^24 < 2^25, giving (2^24 << 6) | 24; f = 0 never
		// enters the loop and returns 63. Keeping |M| under 2^25 leaves M << 6 inside an int, and
		// the arithmetic shift in lessThan gets M's sign back.
		int e = 63;
		while (e > 0 && Math.abs(Math.scalb((double)f, e)) >= 1 << 25)
			e--;
		return ((int)Math.scalb((double)f, e) << 6) | e;
	}

	/** Whether the depth a stands for is less than b's (depths are encoded inverse distances) */
	public static boolean lessThan(int a, int b)
	{
		// Each value decodes as M / 2^e; the larger inverse distance is the nearer point, so it
		// counts as the lesser depth.
		return Math.scalb((double)(a >> 6), -(a & 63)) > Math.scalb((double)(b >> 6), -(b & 63));
	}

	public static int min(int a, int b)
	{
		return Math.min(a, b);
	}

	public static int nonNegative(int a)
	{
		return Math.max(0, a);
	}

	/** Scales each channel of a 0xRRGGBB color by scale / 255 */
	public static int scaleColor(int scale, int color)
	{
		int out = 0;
		for (int shift = 0; shift < 24; shift += 8)
			out |= (((color >> shift) & 0xff) * scale / 255) << shift;
		return out;
	}
}
