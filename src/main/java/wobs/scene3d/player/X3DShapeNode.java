/*
 * Turns a Shape's IndexedFaceSet and Appearance into the flat data a renderer draws from:
 * triangles, per-corner normals, numbered outline edges, material values, texture state, render
 * mode and object-camera matrices. update(scene) refreshes matrices and material on each call and
 * rebuilds geometry only when the face set changed or was never built. prepareWireframe relies on
 * both: pickMatrix from update, and polygons and edges from build. dirty is raised on a rebuild or
 * a render mode change and never lowered in this class.
 */
package wobs.scene3d.player;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Shape node (type 39): fields 0 appearance, 1 geometry, 2 bboxCenter, 3 bboxSize, 5 visible.
 * update(scene) keeps what the renderer draws from in step with the fields of its IndexedFaceSet
 * (0 color, 1 coord, 2 normal, 3 texCoord, 4 ccw, 8 coordIndex, 9 creaseAngle, 10 normalIndex,
 * 12 solid, 13 texCoordIndex) and Appearance (0 material, 1 texture, 2 a node listing TextureTransforms).
 */
public class X3DShapeNode extends X3DNode
{
	/** The edges of the face outlines, and the triangles on each side (-1 for none) */
	public static class Edges
	{
		public boolean[] visible;
		/**
		 * polygon0 is the first triangle to use an edge and polygon1 the latest other one; an edge
		 * met by more than two triangles keeps only the last in polygon1.
		 */
		int[] polygon0, polygon1;
	}

	/** 1 faceted, 2 smooth, 4 sphere-mapped, 5 unlit, 6 wireframe, 7 visible edges, 8 points */
	public int renderMode = 2;
	public boolean dirty = true;
	/** Material values, 0..255, colors 0xRRGGBB */
	public int alpha = 255, diffuseColor, specularColor, emissiveColor, ambientIntensity, shininess;
	public boolean cullBackFaces, counterClockwise;
	/** In 1/32768 units */
	public int[] vertices, normals;
	public Polygon3D[] polygons;
	public boolean hasTexCoords;
	public X3DNode[] texCoordNodes = new X3DNode[0];
	/** Per texture unit, the texture transform as a 2x3 matrix in 1/32768 units, or null */
	public int[][] texTransforms = new int[1][];
	/** How far the texture's colour and alpha take over: the renderer's blend factor gives its alpha in full at alpha level 0 */
	public int colorTextureLevel = 255, alphaTextureLevel;
	public Texture3D sphereTexture;
	/** Object to camera, and camera to object */
	public float[] viewMatrix = new float[16], pickMatrix = new float[16];
	public Edges edges = new Edges();

	private int[] coordIndex, texCoordIndex, normalIndex;
	private float creaseCos;

	public X3DShapeNode(X3DNode appearance, X3DNode geometry)
	{
		// Fields 2 and 3 start as zero boxes until build fills them; 4 stays null and 5 (visible)
		// is true.
		super(39, appearance, geometry, new int[3], new int[3], null, true);
	}

	public int coordIndex(int k)
	{
		return coordIndex[k];
	}

	public int texCoordIndex(int k)
	{
		return texCoordIndex[k];
	}

	public int normalIndex(int k)
	{
		return normalIndex[k];
	}

	/**
	 * Refreshes the matrices, the material values and the render mode, and rebuilds the geometry when it changed
	 * @param scene The scene, whose settings field 0 (when not 0) sets the render mode of every shape
	 */
	public void update(X3DScene scene)
	{
		// pickMatrix is borrowed as scratch: camera-to-world is inverted into world-to-camera and
		// multiplied by worldMatrix to give object-to-camera.
		ArrayWrapper.copy(scene.getViewpointMatrix(), pickMatrix);
		Math3D.multiply(Math3D.invert(pickMatrix), worldMatrix, viewMatrix);
		// Inverting that gives camera-to-object, whose translation (3, 7, 11) is the camera's
		// place in object space in scene units, as prepareWireframe reads it.
		ArrayWrapper.copy(viewMatrix, pickMatrix);
		Math3D.invert(pickMatrix);

		X3DNode geometry = getNode(1);
		// changed(false) leaves the flags set, so a changed face set is rebuilt on every update
		// until the flags are cleared; geometry of any other type is never built.
		if (geometry.getType() == 21 && (polygons == null || geometry.changed(false)))
			build(geometry);

		X3DNode appearance = getNode(0);
		X3DNode material = appearance == null ? null : appearance.getNode(0);
		if (material != null)
		{
			ambientIntensity = (int)(material.getFloat(0) * 255);
			diffuseColor = material.getInt(1);
			emissiveColor = material.getInt(2);
			shininess = (int)(material.getFloat(3) * 255);
			specularColor = material.getInt(4);
			// Transparency 0.5 gives alpha 255 - (int)127.5 = 128; shininess 0.3 gives 76.
			alpha = 255 - (int)(material.getFloat(5) * 255);
		}
		else
		{
			// Without a material only diffuse and alpha are reset; the other material values keep
			// what they held before.
			diffuseColor = 0xffffff;
			alpha = 255;
		}

		// A texture without texture coordinates is sphere-mapped
		X3DNode texture = appearance == null ? null : appearance.getNode(1);
		// A texture counts as coordinate-mapped only when the face set had a texCoord node at its
		// last build.
		hasTexCoords = texture != null && texCoordNodes.length > 0;
		sphereTexture = texture != null && texCoordNodes.length == 0 ? texture.getImage(0) : null;
		X3DNode[] transforms = hasTexCoords ? appearance.getNode(2).getNodeArray(0) : new X3DNode[0];
		texTransforms[0] = transforms.length > 0 && transforms[0] != null ? textureMatrix(transforms[0]) : null;

		// Precedence: sphere-mapped texture 4, then no material 5, then crease angle 0 (creaseCos
		// = 1) faceted 1, else smooth 2; the demo's boxes come out 1 and its sphere 2.
		int mode = sphereTexture != null ? 4 : material == null ? 5 : creaseCos == 1 ? 1 : 2;
		if (scene.getNode(5).getInt(0) != 0)
			mode = scene.getNode(5).getInt(0);
		dirty |= mode != renderMode;
		renderMode = mode;
	}

	/** The renderer's texture transform (fields 0, 1 rotation, 2 scale, 3) as a 2x3 matrix */
	private static int[] textureMatrix(X3DNode t)
	{
		float c = (float)Math.cos(t.getFloat(1)), s = (float)Math.sin(t.getFloat(1));
		int[] a = t.getIntArray(3), b = t.getIntArray(0), k = t.getIntArray(2);
		// Scale is in 1/32768 units and c, s are plain, so c * k stays in 1/32768 units; the rows
		// are (c·sx, -s·sy, tx) and (s·sx, c·sy, ty).
		int m0 = (int)(c * k[0]), m1 = (int)(-s * k[1]), m3 = (int)(s * k[0]), m4 = (int)(c * k[1]);
		return new int[]{m0, m1, a[0] + b[0] + Point3D_fp.mul(m0, b[0]) + Point3D_fp.mul(m1, b[1]),
				m3, m4, a[1] + b[1] + Point3D_fp.mul(m3, b[0]) + Point3D_fp.mul(m4, b[1])};
	}

	/** Triangulates the faces, numbers the outline edges and finds the normals and the bounding box */
	private void build(X3DNode faceSet)
	{
		dirty = true;
		// The coordinate and index arrays are taken by reference from the nodes, not copied.
		vertices = faceSet.getNode(1).getIntArray(0);
		coordIndex = faceSet.getIntArray(8);
		counterClockwise = faceSet.getBoolean(4);
		cullBackFaces = faceSet.getBoolean(12);
		creaseCos = (float)Math.cos(faceSet.getFloat(9));
		texCoordNodes = faceSet.getNode(3) == null ? new X3DNode[0] : new X3DNode[]{faceSet.getNode(3)};
		texCoordIndex = orCoordIndex(faceSet.getIntArray(13));

		ArrayList<Polygon3D> list = new ArrayList<>();
		HashMap<Long, Integer> edgeNumbers = new HashMap<>();
		ArrayList<int[]> sides = new ArrayList<>();
		int[] cornerNormals = new int[3 * coordIndex.length];
		// Each pass takes one face, from start up to the first negative index or the array's end,
		// and the next face begins past that terminator, so a final face without -1 still counts.
		for (int start = 0, end; start < coordIndex.length; start = end + 1)
		{
			// Newell's normal of the face
			double[] n = new double[3];
			for (end = start; end < coordIndex.length && coordIndex[end] >= 0; end++)
			{
				// b is the next corner, wrapping to start at the face's end, so the sum covers
				// every outline side once.
				int a = 3 * coordIndex[end], b = 3 * coordIndex[end + 1 < coordIndex.length && coordIndex[end + 1] >= 0 ? end + 1 : start];
				for (int i = 0; i < 3; i++)
					n[i] += (double)(vertices[a + (i + 1) % 3] - vertices[b + (i + 1) % 3]) * (vertices[a + (i + 2) % 3] + vertices[b + (i + 2) % 3]);
			}
			// Every corner of the face gets the same face normal scaled to length 32767, negated
			// for clockwise faces.
			double scale = (counterClockwise ? 32767 : -32767) / Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
			for (int k = start; k < end; k++)
				for (int i = 0; i < 3; i++)
					cornerNormals[3 * k + i] = (int)(n[i] * scale);
			// Fan from the first corner: m corners give m - 2 triangles (start, k, k + 1). Side k
			// to k + 1 is always on the outline; the first triangle's opening side and the last
			// one's closing side are too, and other sides are diagonals marked -1. For a quad at
			// corners c..c+3: (c, c+1, c+2) gets edges e, e, -1 and (c, c+2, c+3) gets -1, e, e.
			for (int k = start + 1; k + 1 < end; k++)
			{
				Polygon3D p = new Polygon3D();
				p.coord0 = p.texCoord0 = p.normal0 = start;
				p.coord1 = p.texCoord1 = p.normal1 = k;
				p.coord2 = p.texCoord2 = p.normal2 = k + 1;
				p.edge0 = k == start + 1 ? edge(start, k, list.size(), edgeNumbers, sides) : -1;
				p.edge1 = edge(k, k + 1, list.size(), edgeNumbers, sides);
				p.edge2 = k + 2 == end ? edge(k + 1, start, list.size(), edgeNumbers, sides) : -1;
				p.nx = cornerNormals[3 * start];
				p.ny = cornerNormals[3 * start + 1];
				p.nz = cornerNormals[3 * start + 2];
				int v = 3 * coordIndex[start];
				// A unit normal is about 2^15 and a scene unit 2^15, so the product is 2^30 per
				// unit and >> 9 leaves 2^21, the same scale as prepareWireframe's normal times
				// scene-unit camera position times 64.
				p.distance = (int)(((long)p.nx * vertices[v] + (long)p.ny * vertices[v + 1] + (long)p.nz * vertices[v + 2]) >> 9);
				list.add(p);
			}
		}
		polygons = list.toArray(new Polygon3D[0]);
		edges.visible = new boolean[sides.size()];
		edges.polygon0 = sides.stream().mapToInt(s -> s[0]).toArray();
		edges.polygon1 = sides.stream().mapToInt(s -> s[1]).toArray();

		if (faceSet.getNode(2) != null)
		{
			// Given normals are used as they are, indexed by normalIndex or, when that is empty,
			// by coordIndex.
			normals = faceSet.getNode(2).getIntArray(0);
			normalIndex = orCoordIndex(faceSet.getIntArray(10));
		}
		else
		{
			// One normal a corner: the mean of the face normals at its vertex within the crease angle
			normals = new int[cornerNormals.length];
			normalIndex = new int[coordIndex.length];
			for (int k = 0; k < coordIndex.length; k++)
			{
				double[] n = new double[3];
				// A corner matches on the same vertex number, not just the same place, and the
				// scan over every pair of corners costs the square of the index count.
				for (int j = 0; j < coordIndex.length; j++)
					if (coordIndex[j] == coordIndex[k] && dot(cornerNormals, k, cornerNormals, j) >= creaseCos * (double)(1 << 30))
						for (int i = 0; i < 3; i++)
							n[i] += cornerNormals[3 * j + i];
				// max(1, ...) keeps an empty sum from dividing by zero; such a normal comes out 0.
				double scale = 32767 / Math.max(1, Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]));
				for (int i = 0; i < 3; i++)
					normals[3 * k + i] = (int)(n[i] * scale);
				normalIndex[k] = k;
			}
		}

		// The bounds in 1/32768 units go to fields 2 and 3 through set, which marks them changed,
		// so the scene's change check sees every rebuild.
		int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE}, max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		for (int i = 0; i < vertices.length; i++)
		{
			min[i % 3] = Math.min(min[i % 3], vertices[i]);
			max[i % 3] = Math.max(max[i % 3], vertices[i]);
		}
		set(2, new int[]{(min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2});
		set(3, new int[]{max[0] - min[0], max[1] - min[1], max[2] - min[2]});
	}

	private int[] orCoordIndex(int[] index)
	{
		return index == null || index.length == 0 ? coordIndex : index;
	}

	private static long dot(int[] a, int i, int[] b, int j)
	{
		return (long)a[3 * i] * b[3 * j] + (long)a[3 * i + 1] * b[3 * j + 1] + (long)a[3 * i + 2] * b[3 * j + 2];
	}

	/** The number of the edge between the vertices at two corners, noting the triangle beside it */
	private int edge(int corner0, int corner1, int polygon, HashMap<Long, Integer> edgeNumbers, ArrayList<int[]> sides)
	{
		int a = coordIndex[corner0], b = coordIndex[corner1];
		// The lower vertex goes in the high half, so both directions of a side share one key; only
		// non-negative indices reach here, so the OR never sign-extends.
		Integer number = edgeNumbers.putIfAbsent(((long)Math.min(a, b) << 32) | Math.max(a, b), sides.size());
		if (number == null)
		{
			sides.add(new int[]{polygon, -1});
			return sides.size() - 1;
		}
		// Second or later sighting: the latest triangle becomes the other side.
		sides.get(number)[1] = polygon;
		return number;
	}

	/**
	 * Finds which triangles face the camera, and from that the visible edges: silhouette and crease
	 * edges (beyond the crease angle) beside a triangle that faces the camera
	 */
	public void prepareWireframe()
	{
		for (Polygon3D p : polygons)
			p.backFacing = p.distance >= (long)((p.nx * pickMatrix[3] + p.ny * pickMatrix[7] + p.nz * pickMatrix[11]) * 64);
		for (int e = 0; e < edges.visible.length; e++)
		{
			Polygon3D a = polygons[edges.polygon0[e]], b = edges.polygon1[e] < 0 ? null : polygons[edges.polygon1[e]];
			// An edge with one triangle shows when that triangle faces the camera. A shared edge
			// shows when at least one side faces the camera and either only one does (silhouette)
			// or their normals differ beyond the crease angle. Diagonals never get a number, so
			// they never show.
			edges.visible[e] = b == null ? !a.backFacing : (!a.backFacing || !b.backFacing) && (a.backFacing != b.backFacing
					|| (long)a.nx * b.nx + (long)a.ny * b.ny + (long)a.nz * b.nz < creaseCos * (double)(1 << 30));
		}
	}
}
