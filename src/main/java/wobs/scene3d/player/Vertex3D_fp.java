/*
 * Extends Point3D_fp with the per-vertex data the picking and drawing code carries; set copies
 * every field, so any new field has to be added there too.
 */
package wobs.scene3d.player;

/**
 * A point with a direction (or normal), its depth (an encoded inverse distance, 63 for none),
 * its screen point (in 1/32768 pixels) and texture coordinates (in 1/2^24 units)
 */
public class Vertex3D_fp extends Point3D_fp
{
	public int dx, dy, dz, depth, screenX, screenY, u, v;

	public void set(Vertex3D_fp o)
	{
		x = o.x;
		y = o.y;
		z = o.z;
		dx = o.dx;
		dy = o.dy;
		dz = o.dz;
		depth = o.depth;
		screenX = o.screenX;
		screenY = o.screenY;
		u = o.u;
		v = o.v;
	}
}
