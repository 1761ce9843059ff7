/*
 * Integer points in 1/32768 scene units, with static helpers for box corners, transforming by a
 * float matrix, barycentric weights and fixed-point products.
 */
package wobs.scene3d.player;

/**
 * A point in 1/32768 units
 */
public class Point3D_fp
{
	public int x, y, z;

	/** The eight corners of the box of the given center and size, three ints a corner */
	public static int[] boxCorners(int[] center, int[] size, int[] out)
	{
		if (out == null)
			out = new int[24];
		for (int k = 0; k < 24; k++)
			out[k] = center[k % 3] + (((k / 3) >> (k % 3) & 1) * 2 - 1) * (size[k % 3] / 2);
		return out;
	}

	/** Transforms a point by m, whose translation is in scene units */
	public static void transform(int x, int y, int z, float[] m, Point3D_fp out)
	{
		// Only the translation is in scene units, so it is scaled by 32768 to match the point; the
		// int cast truncates toward zero.
		out.x = (int)(m[0] * x + m[1] * y + m[2] * z + m[3] * 32768);
		out.y = (int)(m[4] * x + m[5] * y + m[6] * z + m[7] * 32768);
		out.z = (int)(m[8] * x + m[9] * y + m[10] * z + m[11] * 32768);
	}

	/**
	 * Finds the barycentric weights of p, in the plane of the triangle of the vertices at ia, ib, ic
	 * @param out Receives the weights of the second and third vertex, in 1/32768 units, as x and y
	 * @return Whether p lies in the triangle
	 */
	public static boolean barycentric(Point3D_fp p, int[] verts, int ia, int ib, int ic, Point3D_fp out)
	{
		int[] pt = {p.x, p.y, p.z};
		double d00 = 0, d01 = 0, d11 = 0, d20 = 0, d21 = 0;
		for (int k = 0; k < 3; k++)
		{
			double e0 = verts[ib + k] - verts[ia + k], e1 = verts[ic + k] - verts[ia + k], e2 = pt[k] - verts[ia + k];
			d00 += e0 * e0;
			d01 += e0 * e1;
			d11 += e1 * e1;
			d20 += e2 * e0;
			d21 += e2 * e1;
		}
		// Cramer's rule on the 2x2 system of edge dot products, so a p off the plane is measured
		// at its projection. A degenerate triangle makes den 0, the weights come out infinite or
		// NaN, and the test below fails. Example: p at the second vertex gives v = 1, w = 0, out.x
		// = 32768.
		double den = d00 * d11 - d01 * d01;
		double v = (d11 * d20 - d01 * d21) / den, w = (d00 * d21 - d01 * d20) / den;
		out.x = (int)(v * 32768);
		out.y = (int)(w * 32768);
		return v >= 0 && w >= 0 && v + w <= 1;
	}

	/** Multiplies a value by a barycentric weight in 1/32768 units */
	public static int mulBarycentric(int a, int weight)
	{
		return mul(a, weight);
	}

	/** Multiplies two values in 1/32768 units */
	public static int mul(int a, int b)
	{
		// The long product keeps all its bits before the shift: 16384 * 16384 >> 15 = 8192, one
		// half times one half.
		return (int)(((long)a * b) >> 15);
	}
}
