/*
 * Builds a fixed demo scene from hand-made nodes and shows it in an AWT window through a JOGL
 * canvas. The static builders turn plain numbers into nodes with positional fields, converting
 * scene units to 1/32768 units on the way. main registers this listener ahead of the renderer so
 * each frame is cleared first, and a Swing timer reconfigures the renderer with the canvas size
 * and the last click, redraws, then prints what the scene records as touched. Mouse events and
 * Swing timer ticks both run on the event dispatch thread, so the shared pick array needs no
 * locking.
 */
package wobs.scene3d.player;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.swing.Timer;

/**
 * Opens a window drawing a small scene built in code (there is no loader); a click picks and
 * prints the shape under the pointer
 */
public class Player implements GLEventListener
{
	/** Clears the frame to the background before the renderer draws */
	public void display(GLAutoDrawable drawable)
	{
		GL gl = drawable.getGL();
		// glClear leaves the depth buffer untouched while depth writes are masked off, so the mask
		// is turned back on first.
		gl.glDepthMask(true);
		gl.glClearColor(0.1f, 0.1f, 0.15f, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}

	public void init(GLAutoDrawable drawable)
	{
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
	{
	}

	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
	{
	}

	/** A Coordinate node (type 10) of points in scene units, stored in 1/32768 units */
	public static X3DNode coordinate(float[] points)
	{
		int[] point = new int[points.length];
		for (int i = 0; i < points.length; i++)
			point[i] = Math.round(points[i] * 32768);
		return new X3DNode(10, (Object)point);
	}

	/** An IndexedFaceSet (type 21): ccw, the given faces (-1 ends one), crease angle, solid and texture coordinates */
	public static X3DNode faceSet(X3DNode coord, int[] coordIndex, float creaseAngle, boolean solid, X3DNode texCoord, int[] texCoordIndex)
	{
		// The nulls in the normal and normalIndex slots (2, 10) make X3DShapeNode.build compute
		// normals itself; a null texCoordIndex falls back on coordIndex.
		return new X3DNode(21, null, coord, null, texCoord, true, null, true, true, coordIndex, creaseAngle, null, true, solid, texCoordIndex);
	}

	/** A box of the given half size; with texCoords each face gets texture coordinates 0..1 */
	public static X3DNode box(float half, float creaseAngle, boolean texCoords)
	{
		float[] points = new float[24];
		for (int k = 0; k < 24; k++)
			points[k] = ((k / 3) >> (k % 3) & 1) == 0 ? -half : half;
		// The texture points, in 1/32768 units, are the unit square's corners (0,0), (1,0), (1,1),
		// (0,1), and every face uses them in that order.
		return faceSet(coordinate(points), new int[]{0, 2, 3, 1, -1, 4, 5, 7, 6, -1, 0, 1, 5, 4, -1, 2, 6, 7, 3, -1, 0, 4, 6, 2, -1, 1, 3, 7, 5, -1},
				creaseAngle, true, texCoords ? new X3DNode(46, (Object)new int[]{0, 0, 32768, 0, 32768, 32768, 0, 32768}) : null,
				texCoords ? new int[]{0, 1, 2, 3, -1, 0, 1, 2, 3, -1, 0, 1, 2, 3, -1, 0, 1, 2, 3, -1, 0, 1, 2, 3, -1, 0, 1, 2, 3, -1} : null);
	}

	/** A smooth sphere of n rings of 2n quads */
	public static X3DNode sphere(float radius, int n)
	{
		// n + 1 rings (i = 0..n, pole to pole) of 2n vertices give 6n(n + 1) floats; the n bands
		// of 2n quads take five ints each, 10n^2 in all.
		float[] points = new float[6 * n * (n + 1)];
		int[] faces = new int[10 * n * n];
		for (int i = 0, v = 0; i <= n; i++)
			for (int j = 0; j < 2 * n; j++, v++)
			{
				double a = Math.PI * i / n, b = Math.PI * j / n;
				points[3 * v] = (float)(radius * Math.sin(a) * Math.cos(b));
				points[3 * v + 1] = (float)(radius * Math.cos(a));
				points[3 * v + 2] = (float)(-radius * Math.sin(a) * Math.sin(b));
				if (i < n)
				{
					// w is the next vertex round the same ring, wrapping to its first: with n =
					// 12, j = 23 gives w = v - 23. Each quad is written at 5v, which stays in
					// range because only v < 2n·n gets here.
					int w = v - j + (j + 1) % (2 * n);
					System.arraycopy(new int[]{v, v + 2 * n, w + 2 * n, w, -1}, 0, faces, 5 * v, 5);
				}
			}
		// cos(1.6) is just below 0, so face normals up to a little over a right angle apart are
		// averaged, and update picks smooth mode 2 as the crease angle is not 0.
		return faceSet(coordinate(points), faces, 1.6f, true, null, null);
	}

	/** An Appearance (type 1) with a Material (type 25) of the given color and transparency, the texture, and no TextureTransform */
	public static X3DNode appearance(int color, float transparency, X3DNode texture)
	{
		// Fields in the order update reads them: 0 ambient intensity 0.2, 1 diffuse color, 2
		// emissive 0, 3 shininess 0.3, 4 specular color, 5 transparency.
		X3DNode material = new X3DNode(25, 0.2f, color, 0, 0.3f, 0x333333, transparency);
		// The list node always exists here with an empty array, so update finds no
		// TextureTransform and leaves texTransforms[0] null.
		return new X3DNode(1, material, texture, new X3DNode(-1, (Object)new X3DNode[0]));
	}

	/** A PixelTexture (type 31), DEF'd under the name the renderer asks for its texture */
	public static X3DNode pixelTexture(Texture3D image)
	{
		X3DNode texture = new X3DNode(31, image, true, true);
		texture.name = "";
		return texture;
	}

	/** An 8x8 checker of two ARGB colors (3 components) */
	public static Texture3D checker(int color0, int color1)
	{
		int[] pixels = new int[64];
		for (int i = 0; i < 64; i++)
			pixels[i] = ((i >> 3) + i & 1) == 0 ? color0 : color1;
		// Width and height bits of 3 make it 8 by 8; with 3 components hasAlpha() is false.
		return new Texture3D(3, 3, 3, pixels);
	}

	/** A named Shape at the given place */
	public static X3DShapeNode shape(String name, X3DNode appearance, X3DNode geometry, float x, float y, float z)
	{
		X3DShapeNode shape = new X3DShapeNode(appearance, geometry);
		shape.name = name;
		// The translation goes in column 3 of the row-major matrix, in scene units.
		shape.worldMatrix[3] = x;
		shape.worldMatrix[7] = y;
		shape.worldMatrix[11] = z;
		return shape;
	}

	/** A DirectionalLight (type 14) */
	public static X3DLightNode directionalLight(float intensity, int[] direction)
	{
		return new X3DLightNode(14, 0.2f, 0xffffff, direction, intensity, true);
	}

	/**
	 * A scene of the given children, seen from (0, 0, 10) looking along -z, with a headlight.
	 * Settings: 0 display style (0 as authored, else the render mode of every shape), 5 smooth textures, 6 mipmaps,
	 * 13 wireframe color on, 14 wireframe color, 18 environment map on, 20 map size bits, 27 environment shape
	 */
	public static X3DScene scene(X3DNode... children)
	{
		Object[] settings = new Object[28];
		// 0 keeps each shape's own render mode, since X3DShapeNode.update overrides it only for a
		// non-zero value.
		settings[0] = 0;
		settings[5] = settings[6] = true;
		settings[13] = settings[18] = false;
		settings[14] = 0xffffff;
		settings[20] = 0;
		settings[27] = new X3DNode(19, (Object)new X3DNode[0]);
		// Axis (0, 0, 1) with angle 0 gives no rotation; the axis must still be non-zero, as
		// getViewpointMatrix divides by its length.
		X3DNode viewpoint = new X3DNode(51, 0.785398f, true, new float[]{0, 0, 1, 0}, new float[]{0, 0, 10}, "");
		// The scene's fields become children, three nulls, the headlight, the settings, and near
		// and far distances of 0.1 and 100.
		return new X3DScene(children, viewpoint, directionalLight(0.8f, new int[]{0, 0, -1}), new X3DNode(-1, settings), 0.1f, 100);
	}

	/** The scene shown: a smooth and a faceted shape lit by a group's DirectionalLight, a PointLight, a transparent box, a Switch and a textured box */
	public static X3DScene demoScene()
	{
		X3DNode pointLight = new X3DLightNode(33, 0f, new int[]{1, 0, 0}, 0xffffcc, 0.5f, new int[]{0, 4, 4}, true);
		X3DNode group = new X3DNode(19, (Object)new X3DNode[]{directionalLight(0.5f, new int[]{-1, -1, -1}),
				shape("sphere", appearance(0xcc2020, 0, null), sphere(1.2f, 12), -2.5f, 1, 0),
				shape("box", appearance(0x20cc20, 0, null), box(1, 0, false), 0, 1, 0)});
		// Both Switch choices stand at the same place; field 1, here 0, selects which one.
		X3DNode choice = new X3DNode(44, new X3DNode[]{shape("chosen", appearance(0xcccc20, 0, null), box(0.6f, 0, false), -2.5f, -1.8f, 0),
				shape("not chosen", appearance(0xcc20cc, 0, null), box(0.6f, 0, false), -2.5f, -1.8f, 0)}, 0);
		return scene(pointLight, group, choice,
				shape("glass", appearance(0x4060ff, 0.5f, null), box(0.8f, 0, false), 0.5f, 0, 2),
				shape("checker", appearance(0xffffff, 0, pixelTexture(checker(0xffffffff, 0xff2040c0))), box(0.8f, 0, true), 2.5f, -1, 0));
	}

	public static void main(String[] args)
	{
		final X3DScene scene = demoScene();
		final GLRenderer_hardware renderer = new GLRenderer_hardware();
		final GLCanvas canvas = new GLCanvas();
		// pick holds the last click's x and y (-1 before any) and a flag that the click sets and
		// the timer clears after printing; x and y stay set, so later frames keep passing the same
		// point.
		final int[] pick = {-1, -1, 0};
		canvas.addGLEventListener(new Player());
		canvas.addGLEventListener(renderer);
		canvas.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				pick[0] = e.getX();
				pick[1] = e.getY();
				pick[2] = 1;
			}
		});
		Frame frame = new Frame("Scene player");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		frame.add(canvas);
		frame.setSize(640, 480);
		renderer.configure(scene, new Rectangle(0, 0, 640, 480), new Dimension(640, 480), -1, -1, false, false);
		frame.setVisible(true);
		// Every 40 ms, 25 frames a second: the renderer gets the current canvas size and pick
		// point, canvas.display() draws, and only after it returns are touchedShape and touchPoint
		// read.
		new Timer(40, e -> {
			Dimension size = canvas.getSize();
			renderer.configure(scene, new Rectangle(size), size, pick[0], pick[1], false, false);
			canvas.display();
			if (pick[2] == 1)
			{
				pick[2] = 0;
				Vertex3D_fp p = scene.touchPoint;
				// Converts back for printing: position from 1/32768 units, texture coordinates
				// from 1/2^24 units (16777216), and the packed depth as hex.
				System.out.println(scene.touchedShape == null ? "Nothing touched at " + pick[0] + ", " + pick[1]
						: "Touched " + scene.touchedShape.name + " at " + p.x / 32768f + ", " + p.y / 32768f + ", " + p.z / 32768f
						+ " (depth " + Integer.toHexString(p.depth) + ", u " + p.u / 16777216f + ", v " + p.v / 16777216f + ")");
			}
		}).start();
	}
}
