/*
 * Ray and plane intersection on fixed-point vertices, with x, y, z as the point and dx, dy, dz as
 * direction or normal.
 */
package wobs.scene3d.player;

/**
 * Ray operations in 1/32768 units
 */
public class Vector3D_fp
{
	/**
	 * Intersects a ray (point and direction) with a plane (point and normal)
	 * @param out Receives the point hit
	 * @return 0 when the plane is hit in front of the ray's point, -1 when it isn't
	 */
	public static int intersect(Vertex3D_fp ray, Vertex3D_fp plane, Vertex3D_fp out)
	{
		double nd = (double)plane.dx * ray.dx + (double)plane.dy * ray.dy + (double)plane.dz * ray.dz;
		// t solves n . (ray + t·d - plane) = 0: a ray from the origin along (0, 0, -1) and a plane
		// through z = -5 with normal (0, 0, 1) give t = 5 and a hit at (0, 0, -5). A parallel ray
		// divides by zero in double, which throws nothing, and nd == 0 then turns it away.
		double t = ((double)plane.dx * (plane.x - ray.x) + (double)plane.dy * (plane.y - ray.y)
				+ (double)plane.dz * (plane.z - ray.z)) / nd;
		if (nd == 0 || t < 0)
			return -1;
		out.x = (int)(ray.x + t * ray.dx);
		out.y = (int)(ray.y + t * ray.dy);
		out.z = (int)(ray.z + t * ray.dz);
		return 0;
	}
}
