/*
 * Paints coverage into the environment shape's texture: each corner of a shape's triangle is
 * projected onto a 4096-wide virtual screen, a pick there finds where on the environment shape it
 * lands, and the triangle between those texture points gets full alpha. updateEnvironmentMap then
 * drops the map's mip levels and flags it for upload.
 */
package wobs.scene3d.player;

/**
 * The environment map: the alpha of the PixelTexture in field 5 of the environment shape's
 * texture (settings field 27) marks where the other shapes cover that shape, seen from the viewpoint
 */
public class Renderer
{
	/** The side of the virtual screen the shapes' vertices are projected on */
	private static final int SCREEN = 4096;

	private static Texture3D map(X3DNode environmentShape)
	{
		return environmentShape.getNode(0).getNode(1).getNode(5).getImage(0);
	}

	/**
	 * Marks in the map's alpha where the shape covers the environment shape: each of its triangles
	 * is carried onto the map through the texture coordinates of the environment shape behind its vertices
	 */
	public static void mapEnvironment(X3DShapeNode shape, X3DScene scene, Vertex3D_fp[] scratchVertices)
	{
		X3DShapeNode environment = (X3DShapeNode)scene.getNode(5).getNode(27);
		Texture3D map = map(environment);
		// Only the width is read, so the map is treated as square.
		int side = 1 << map.getWidthBits(0);
		// scratchVertices needs at least nine entries; 7 and 8 are used here, and the whole array
		// also goes to the pick.
		Vertex3D_fp hit = scratchVertices[7];
		Point3D_fp eye = scratchVertices[8];
		int[] xs = new int[3], ys = new int[3];
		// Half the screen over tan(half the field of view): a point with x/z = -tan(fov/2) lands
		// at screen x 4096, the right edge.
		float focal = (float)(SCREEN / 2 / Math.tan(scene.viewpoint.getFloat(0) / 2));
		// A shape with no triangles yet leaves the map alone.
		for (int k = 0; shape.polygons != null && k < shape.polygons.length; k++)
		{
			Polygon3D p = shape.polygons[k];
			int[] corners = {p.coord0, p.coord1, p.coord2};
			boolean covered = true;
			for (int i = 0; i < 3 && covered; i++)
			{
				int c = 3 * shape.coordIndex(corners[i]);
				Point3D_fp.transform(shape.vertices[c], shape.vertices[c + 1], shape.vertices[c + 2], shape.viewMatrix, eye);
				// The camera looks along -z, so dividing by z flips the sign: a point right of and
				// above the view axis gets screen x above 2048 and screen y below 2048.
				GLRenderer_hardware.pickShapeAt(scene, environment, (int)(SCREEN / 2 - focal * eye.x / eye.z),
						(int)(SCREEN / 2 + focal * eye.y / eye.z), SCREEN, SCREEN, hit, false, scratchVertices);
				// A corner behind the camera, or over no part of the environment shape (depth 63),
				// ends the corner loop, and the triangle is skipped.
				covered = eye.z < 0 && hit.depth != 63;
				// The map is drawn upside down (t = -v)
				xs[i] = (int)(((long)hit.u * side) >> 24);
				ys[i] = side - (int)(((long)hit.v * side) >> 24);
			}
			if (covered)
				fill(map.getPixels(), side, xs, ys);
		}
	}

	/** Sets the alpha of the map's pixels inside the triangle */
	private static void fill(int[] pixels, int side, int[] xs, int[] ys)
	{
		for (int y = Math.max(0, Math.min(ys[0], Math.min(ys[1], ys[2]))); y <= Math.min(side - 1, Math.max(ys[0], Math.max(ys[1], ys[2]))); y++)
			for (int x = Math.max(0, Math.min(xs[0], Math.min(xs[1], xs[2]))); x <= Math.min(side - 1, Math.max(xs[0], Math.max(xs[1], xs[2]))); x++)
			{
				long d0 = side(xs[0], ys[0], xs[1], ys[1], x, y), d1 = side(xs[1], ys[1], xs[2], ys[2], x, y), d2 = side(xs[2], ys[2], xs[0], ys[0], x, y);
				// All three edge functions share a sign inside the triangle for either winding,
				// and pixels on an edge count too; only the alpha byte is set, so the colour
				// stays.
				if (d0 >= 0 && d1 >= 0 && d2 >= 0 || d0 <= 0 && d1 <= 0 && d2 <= 0)
					pixels[y * side + x] |= 0xff000000;
			}
	}

	private static long side(int ax, int ay, int bx, int by, int x, int y)
	{
		return (long)(bx - ax) * (y - ay) - (long)(by - ay) * (x - ax);
	}

	/** Finishes the map: its mip levels are built again and it is uploaded */
	public static void updateEnvironmentMap(X3DShapeNode environmentShape, X3DScene scene)
	{
		// The pixels were written in place through getPixels, so update() is what drops the stale
		// mip levels.
		map(environmentShape).update();
	}
}
