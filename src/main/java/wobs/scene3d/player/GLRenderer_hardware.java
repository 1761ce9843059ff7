package wobs.scene3d.player;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

public class GLRenderer_hardware implements GLEventListener
{
	private Rectangle viewport;

	private Hash textureCache = new Hash();
	private Hash displayListCache = new Hash();
	private ArrayWrapper.Obj lights = new ArrayWrapper.Obj(4);

	private int pickX, pickY;

	private X3DScene scene;

	int[] lightAmbient = new int[4];
	int[] lightDiffuse = new int[4];
	int[] lightSpecular = new int[4];
	int[] emission = new int[4];
	float[] lightPosition = new float[4];
	int[] blankTexture = new int[1];

	private ArrayWrapper.Obj shapes = new ArrayWrapper.Obj(0);
	private Dimension size;

	private boolean multisample, skipEndFrame;
	private boolean listsDirty = false;
	private boolean hasEnvMap = false;
	private boolean frameActive = false;

	IntBuffer intBuffer;
	FloatBuffer floatBuffer;

	private int[] boxCorners;
	ArrayWrapper.Int sortKeys;
	private Vertex3D_fp[] scratchVertices;
	float[] transformMatrix;

	/**
	 * Converts a transformation matrix to a viewing matrix
	 * @param inMatrix The transformation matrix to convert
	 * @return The view matrix
	 */
	public float[] toViewMatrix(float[] inMatrix)
	{
		ArrayWrapper.copy(inMatrix, transformMatrix);
		return Math3D.transpose(Math3D.invert(transformMatrix));
	}


	public GLRenderer_hardware() {

		ByteBuffer tempBuffer = ByteBuffer.allocateDirect(4 * 100);
		tempBuffer.order(ByteOrder.nativeOrder());
		intBuffer = tempBuffer.asIntBuffer();

		tempBuffer = ByteBuffer.allocateDirect(4 * 100);
		tempBuffer.order(ByteOrder.nativeOrder());
		floatBuffer = tempBuffer.asFloatBuffer();

		sortKeys = new ArrayWrapper.Int(4);
		scratchVertices = new Vertex3D_fp[48];
		for (int i = 0; i < scratchVertices.length; i++) {
			scratchVertices[i] = new Vertex3D_fp();
		}

		transformMatrix = new float[16];
	}

	/**
	 * Prepares the renderer for rendering the scene
	 * @param scene The scene to render
	 * @param viewport The viewport to use
	 * @param viewportSize The size of the drawable, used to place the viewport
	 * @param pickX, pickY The coordinates to pick from
	 * @param multisample Whether multisample antialiasing is enabled
	 * @param skipEndFrame Whether to skip X3DScene.endOfFrame() after rendering the frame
	 */
	public void configure(X3DScene scene, Rectangle viewport, Dimension viewportSize,
			int pickX, int pickY, boolean multisample, boolean skipEndFrame)
	{
		this.scene = scene;
		this.viewport = viewport;
		this.size = viewportSize;
		this.pickX = pickX;
		this.pickY = pickY;
		this.multisample = multisample;
		this.skipEndFrame = skipEndFrame;
		this.frameActive = true;
	}

	/**
	 * Renders the scene
	 * @param gl The OpenGL context
	 */
	public void renderScene(GL gl)
	{
		// Set up OpenGL for rendering
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		if (this.multisample) gl.glEnable(GL.GL_MULTISAMPLE);
		else gl.glDisable(GL.GL_MULTISAMPLE);
		gl.glEnable(GL.GL_POINT_SMOOTH);
		gl.glEnable(GL.GL_LINE_SMOOTH);
		gl.glLightModeli(GL.GL_LIGHT_MODEL_LOCAL_VIEWER, GL.GL_FALSE);
		gl.glLightModeli(GL.GL_LIGHT_MODEL_COLOR_CONTROL, GL.GL_SINGLE_COLOR);
		gl.glLightModeli(GL.GL_LIGHT_MODEL_COLOR_CONTROL, GL.GL_SEPARATE_SPECULAR_COLOR);



		final double aspect = (double)viewport.height / viewport.width;
		gl.glMatrixMode(GL.GL_PROJECTION);         // Select The Projection Matrix
		gl.glLoadIdentity();                       // Reset The Projection Matrix
		final double fovy = scene.viewpoint.getFloat(0);
		final double near = scene.getFloat(6) * Math.tan(fovy / 2);
		gl.glFrustum(-near, near, -near * aspect, near * aspect, scene.getFloat(6), scene.getFloat(7));
		gl.glViewport(viewport.x, size.height - viewport.y - viewport.height,
				viewport.width, viewport.height);
		gl.glMatrixMode(GL.GL_MODELVIEW);                   // Select The Modelview Matrix
		gl.glLoadIdentity();                                // Reset The Modelview Matrix

		if (scene.getNode(4).getBoolean(4))
			setupLight((X3DLightNode)scene.getNode(4), GL.GL_LIGHT0, gl);
		else
			gl.glDisable(GL.GL_LIGHT0);

		// Setup camera and lights
		gl.glLoadMatrixf(toViewMatrix(this.scene.getViewpointMatrix()), 0);

		this.lights.clear();
		collectLights(this.scene);
		for (int i = 0; i < Math.min(7, this.lights.size()); i++)
			setupLight((X3DLightNode)this.lights.get(i), GL.GL_LIGHT1 + i, gl);

		// Collect shapes
		shapes.clear();
		collectShapes(this.scene, gl);

		// Sort shapes
		sortShapesByDepth(shapes);

		// Collect the environment map shape and clear its texture when enabled
		collectShapes(this.scene.getNode(5).getNode(27), gl);
		hasEnvMap = this.scene.getNode(5).getBoolean(18) && this.scene.getNode(5).getField(27).changed;
		if (hasEnvMap)
		{
			X3DField envField = this.scene.getNode(5).getNode(27).getNode(0).getNode(1).getNode(5).getField(0);
			int cubeBits = this.scene.getNode(5).getInt(20);
			int cubeTexSize = (1 << (cubeBits + 5)) * (1 << (cubeBits + 5));
			ArrayWrapper.fill(envField.getImage().getLevel(0).getPixels(), cubeTexSize, 0);
		}

		// Render
		for (int i = 0; i < shapes.size(); i++)
		{
			X3DShapeNode shape = (X3DShapeNode)shapes.get(i);
			int geometryType = shape.getNode(1).getType();
			if (geometryType == 34 || geometryType == 22 || geometryType != 21)
				continue;

			int numLightsOnPath = countLightsOnPath(shape.getParent(), lights);
			for (int j = lights.size() - numLightsOnPath; j < Math.min(7, lights.size()); j++)
				setupLight((X3DLightNode)lights.get(j), GL.GL_LIGHT1 + j, gl);

			gl.glMatrixMode(GL.GL_MODELVIEW);         // Select The Modelview Matrix
			gl.glPushMatrix();                   // Store The Modelview Matrix
			ArrayWrapper.copy(shape.worldMatrix, transformMatrix);
			gl.glMultMatrixf(Math3D.transpose(transformMatrix), 0);   // Multiply the modelview matrix by the child's transformation,

			// Vertices are 1/32768 fixed point
			gl.glScalef(3.0517578e-05F, 3.0517578e-05F, 3.0517578e-05F);

			renderShape(shape, gl, GL.GL_RENDER);

			// Pop The Matrix Off The Stack
			gl.glMatrixMode(GL.GL_MODELVIEW);         // Select The Modelview Matrix
			gl.glPopMatrix();

			// Unset lights
			for (int j = lights.size() - numLightsOnPath; j < Math.min(7, lights.size()); j++)
				gl.glDisable(GL.GL_LIGHT1 + j);

			lights.removeLast(numLightsOnPath);
		}

		// Detect shape "touched" by mouse
		if (this.scene.pickingDisabled)
		{
			this.scene.touchedShape = null;
		}
		else
		{
			this.scene.touchedShape = pickShape(gl, this.pickX, this.pickY, this.scene.touchPoint);
		}

		for(int i =0;i<Math.min(7, this.lights.size());i++) gl.glDisable(GL.GL_LIGHT1+i);

		if (!this.skipEndFrame && this.frameActive)
		{
			scene.endOfFrame();
			this.frameActive = false;
		}
	}

	/**
	 * Picks the list of X3DShapeNode objects
	 * @param gl The OpenGL context
	 * @param x, y The coordinates of the screen pixel to pick
	 * @param touchPoint The Vertex3D_fp to store the coordinates of the picked pixel in
	 * @return The X3DShapeNode picked
	 */
	private X3DShapeNode pickShape(GL gl, int x, int y, Vertex3D_fp touchPoint)
	{
		X3DShapeNode res = null;

		touchPoint.depth = 63;

		Vertex3D_fp tempTouchPoint = scratchVertices[6];
		for (int i =0; i<shapes.size(); i++)
		{
			// Pick the shape
			X3DShapeNode shape = (X3DShapeNode)shapes.get(i);
			pickShapeAt(scene, shape, x, y, viewport.width, viewport.height, tempTouchPoint, false, scratchVertices);

			// Make sure this pick is valid and not more distant than a previous pick
			if (tempTouchPoint.depth != 63 && Math3D.lessThan(tempTouchPoint.depth, touchPoint.depth))
			{
				res = shape;
				touchPoint.set(tempTouchPoint);
			}
		}

		return res;
	}

	/**
	 * Finds the nearest point of the given shape under the given screen point
	 * @param scene The scene containing the shape
	 * @param shape The shape to check
	 * @param x, y The screen coordinates to be checked
	 * @param width, height The size of the viewport
	 * @param outVertex Receives the intersection point; its depth stays 63 when nothing is hit
	 * @param noFacing Whether to keep the polygons' previous facing flags
	 * @param scratchVertices Temporary vertices
	 */
	public static void pickShapeAt(X3DScene scene, X3DShapeNode shape, int x, int y,
			int width, int height, Vertex3D_fp outVertex, boolean noFacing, Vertex3D_fp[] scratchVertices)
	{
		outVertex.depth = 63;

		if (shape.getNode(1).getType() != 21)
			return;

		if (shape.renderMode == 8 || shape.renderMode == 6 || shape.renderMode == 7)
			return;

		Vertex3D_fp scratchVertex0 = scratchVertices[4];
		Vertex3D_fp scratchVertex1 = scratchVertices[5];

		int zNear = Math3D.encodeFloat(1f / scene.getFloat(6));
		int zFar = Math3D.encodeFloat(1f / scene.getFloat(7));

		// Shoot ray
		float scalar = (float)(Math.max(width, height) /
				Math.tan((scene.viewpoint.getFloat(0)) / 2));
		scalar /= 2;

		scratchVertex1.x = (int)(shape.pickMatrix[3] * 32768.0F);
		scratchVertex1.y = (int)(shape.pickMatrix[7] * 32768.0F);
		scratchVertex1.z = (int)(shape.pickMatrix[11] * 32768.0F);

		// Transform a single vector (x, y, -scalar) by shape.pickMatrix
		Math3D.transform(x + 0.5f - width / 2, -(y + 0.5f - height / 2), -scalar, shape.pickMatrix, false);

		float r = 32768.0F * Math3D.invLength(shape.pickMatrix[12], shape.pickMatrix[13], shape.pickMatrix[14]);

		scratchVertex1.dx = (int)(shape.pickMatrix[12] * r);
		scratchVertex1.dy = (int)(shape.pickMatrix[13] * r);
		scratchVertex1.dz = (int)(shape.pickMatrix[14] * r);

		int xa = Math3D.encodeFloat(shape.pickMatrix[3]);
		int ya = Math3D.encodeFloat(shape.pickMatrix[7]);
		int za = Math3D.encodeFloat(shape.pickMatrix[11]);

		int xInt = xa & ((1 << 6) - 1);
		int yInt = ya & ((1 << 6) - 1);
		int zInt = za & ((1 << 6) - 1);

		int shift = Math3D.min(xInt, yInt);
		shift = Math3D.min(shift, zInt);

		xa = xa >> Math3D.min(31, (16 + xInt) - shift);
		ya = ya >> Math3D.min(31, (16 + yInt) - shift);
		za = za >> Math3D.min(31, (16 + zInt) - shift);

		shift -= 16;
		shift = Math3D.nonNegative(shift);

		for (int k = 0; k < shape.polygons.length; k++)
		{
			Polygon3D p = shape.polygons[k];

			if (!noFacing)
				p.backFacing = (p.distance >= (xa * p.nx + ya * p.ny + za * p.nz) >> shift);

			// Intersect ray with triangle
			if (!shape.cullBackFaces || !p.backFacing)
			{
				pickTriangle(shape, scratchVertex0, scratchVertex1, p, 3 * (shape.coordIndex(p.coord0) & 0x7fffffff),
						3 * (shape.coordIndex(p.coord1) & 0x7fffffff),
						3 * (shape.coordIndex(p.coord2) & 0x7fffffff),
						shape.vertices, scratchVertices, scene);

				if (scratchVertex0.depth != 63 &&
						Math3D.lessThan(scratchVertex0.depth, outVertex.depth) &&
						Math3D.lessThan(zNear, scratchVertex0.depth) &&
						Math3D.lessThan(scratchVertex0.depth, zFar))
				{
					outVertex.set(scratchVertex0);
				}
			}

		}

		outVertex.screenX = x << 15;
		outVertex.screenY = y << 15;
	}

	/**
	 * Picks the given triangle
	 * @param node The X3DShapeNode
	 * @param outVertex The Vertex3D_fp value to store the intersection data in
	 * @param ray The ray to use for picking
	 * @param p The triangle to use
	 * @param ia The index of the first vertex of the triangle
	 * @param ib The index of the second vertex of the triangle
	 * @param ic The index of the third vertex of the triangle
	 * @param verts The array containing vertex data
	 */
	private static void pickTriangle(X3DShapeNode node, Vertex3D_fp outVertex,
			Vertex3D_fp ray, Polygon3D p, int ia, int ib, int ic, int[] verts, Vertex3D_fp[] scratchVertices,
			X3DScene scene)
	{
		outVertex.depth = 63;

		Vertex3D_fp plane = scratchVertices[0];
		Vertex3D_fp intersectionPt = scratchVertices[1];
		Point3D_fp weights = scratchVertices[2];
		Point3D_fp viewPoint = scratchVertices[3];

		plane.x = verts[ia];
		plane.y = verts[ia + 1];
		plane.z = verts[ia + 2];

		plane.dx = p.nx;
		plane.dy = p.ny;
		plane.dz = p.nz;

		int hit = Vector3D_fp.intersect(ray, plane, intersectionPt);
		if (hit >= 0)
		{
			// The plane of the triangle was hit, now check the triangle itself
			intersectionPt.dx = p.nx;
			intersectionPt.dy = p.ny;
			intersectionPt.dz = p.nz;

			if (Point3D_fp.barycentric(intersectionPt, verts, ia, ib, ic, weights))
			{
				Point3D_fp.transform(intersectionPt.x, intersectionPt.y, intersectionPt.z, node.viewMatrix, viewPoint);
				outVertex.depth = Math3D.encodeFloat(-32768.0F / viewPoint.z);

				Math3D.transform(intersectionPt.x * 3.0517578e-05F, intersectionPt.y * 3.0517578e-05F, intersectionPt.z * 3.0517578e-05F, node.worldMatrix, true);
				outVertex.x = (int)(node.worldMatrix[12] * 32768.0F);
				outVertex.y = (int)(node.worldMatrix[13] * 32768.0F);
				outVertex.z = (int)(node.worldMatrix[14] * 32768.0F);

				if (node.texCoordNodes!=null && node.texCoordNodes.length>0)
				{
					try
					{
						int[] uv = node.texCoordNodes[0].getIntArray(0);

						int coord0 = node.texCoordIndex(p.texCoord0);
						int coord1 = node.texCoordIndex(p.texCoord1);
						int coord2 = node.texCoordIndex(p.texCoord2);

						int u0 = uv[2 * coord0];
						int v0 = uv[2 * coord0 + 1];
						int u1 = uv[2 * coord1];
						int v1 = uv[2 * coord1 + 1];
						int u2 = uv[2 * coord2];
						int v2 = uv[2 * coord2 + 1];

						int u = u0 + Point3D_fp.mulBarycentric(u1 - u0, weights.x) + Point3D_fp.mulBarycentric(u2 - u0, weights.y);
						int v = v0 + Point3D_fp.mulBarycentric(v1 - v0, weights.x) + Point3D_fp.mulBarycentric(v2 - v0, weights.y);

						if (node.texTransforms.length > 0 && node.texTransforms[0] != null)
						{
							int[] texMatrix = node.texTransforms[0];
							outVertex.u = Point3D_fp.mul(texMatrix[0], u) + Point3D_fp.mul(texMatrix[1], v) + texMatrix[2] << 9;
							outVertex.v = Point3D_fp.mul(texMatrix[3], u) + Point3D_fp.mul(texMatrix[4], v) + texMatrix[5] << 9;
						}
						else
						{
							outVertex.u = u << 9;
							outVertex.v = v << 9;
						}
					}
					catch (ArrayIndexOutOfBoundsException aioobe) {}
					catch (NullPointerException npe) {}
				}
			}

		}
	}

	/**
	 * Picks the given shape again if it is the scene's touched shape
	 * @param p The shape to pick
	 * @param x, y The screen coordinates to pick
	 * @param touchPoint The Vertex3D_fp value to store the intersection data in
	 */
	public void renderPick(X3DShapeNode p, int x, int y, Vertex3D_fp touchPoint)
	{
		if (p.equals(this.scene.touchedShape))
			pickShapeAt(this.scene, p, x, y, viewport.width, viewport.height, touchPoint, false, scratchVertices);
	}

	/**
	 * Marks the display lists and textures for deletion on the next frame
	 */
	public void invalidateDisplayLists()
	{
		listsDirty = true;
	}

	/**
	 * Gathers light information
	 * @param node The X3DNode to search
	 */
	private void collectLights(X3DNode node)
	{
		// Add light nodes to the list
		if (node.getType() == 33 && node.getBoolean(5))
			lights.add(node);

		X3DNode[] nodeChildren = node.getChildren();
		for (int i = 0; i < nodeChildren.length; i++)
			collectLights(nodeChildren[i]);
	}

	/**
	 * Checks the path between the node and the root of the scene graph for lights
	 * @param node The node to start from
	 * @param obj The list to store the light nodes in
	 * @return The number of lights added
	 */
	private static int countLightsOnPath(X3DNode node, ArrayWrapper.Obj obj)
	{
		int num = 0;

		if (node.getParent() != null)
			num += countLightsOnPath(node.getParent(), obj);

		X3DNode[] children = node.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			if (children[i].getType() == 14 && children[i].getBoolean(4))
			{
				obj.add(children[i]);
				num++;
			}
		}

		return num;
	}

	/**
	 * Sets up a light for the given X3DLightNode
	 * @param light The X3DLightNode to set up
	 * @param l The OpenGL light number to use
	 * @param gl The OpenGL context
	 */
	private void setupLight(X3DLightNode light, int l, GL gl)
	{
		int color = 0,
				intensity = 0,
				ambient = 0;
		if (light.getType() == 14)
		{
			color = light.getInt(1);
			intensity = (int)(light.getFloat(3) * 255);
			ambient = (int)(light.getFloat(0) * 255);
			int[] dxyz = light.getIntArray(2);
			Math3D.transform(dxyz[0], dxyz[1], dxyz[2], light.worldMatrix, false);
			lightPosition[0] = -light.worldMatrix[12];
			lightPosition[1] = -light.worldMatrix[13];
			lightPosition[2] = -light.worldMatrix[14];
			lightPosition[3] = 0;
			if (light.equals(this.scene.getNode(4)))
			{
				lightPosition[0] = 0;
				lightPosition[1] = 0;
				lightPosition[2] = 1;
				lightPosition[3] = 1;
			}
		}
		else if (light.getType() == 33)
		{
			int[] t = light.getIntArray(4);
			Math3D.transform(t[0], t[1], t[2], light.worldMatrix, false);
			lightPosition[0] = light.worldMatrix[12];
			lightPosition[1] = light.worldMatrix[13];
			lightPosition[2] = light.worldMatrix[14];
			lightPosition[3] = 1;

			color = light.getInt(2);
			intensity = (int)(light.getFloat(3) * 255);
			ambient = (int)(light.getFloat(0) * 255);
		}

		// scale the light color by the ambient and main intensities
		int la = Math3D.scaleColor(ambient, color);
		int ld = Math3D.scaleColor(intensity, color);
		int ls = Math3D.scaleColor(intensity, color);

		lightAmbient[0] = (la & 0xff0000) << 7;
		lightAmbient[1] = (la & 0xff00) << 15;
		lightAmbient[2] = (la & 0xff) << 23;
		lightAmbient[3] = 0x7fffffff; // 1.0

		lightDiffuse[0] = (ld & 0xff0000) << 7;
		lightDiffuse[1] = (ld & 0xff00) << 15;
		lightDiffuse[2] = (ld & 0xff) << 23;
		lightDiffuse[3] = 0x7fffffff; // 1.0

		lightSpecular[0] = (ls & 0xff0000) << 7;
		lightSpecular[1] = (ls & 0xff00) << 15;
		lightSpecular[2] = (ls & 0xff) << 23;
		lightSpecular[3] = 0x7fffffff; // 1.0

		gl.glLightiv(l, GL.GL_AMBIENT, lightAmbient, 0);
		gl.glLightiv(l, GL.GL_DIFFUSE, lightDiffuse, 0);
		gl.glLightiv(l, GL.GL_SPECULAR, lightSpecular, 0);
		gl.glLightfv(l, GL.GL_POSITION, lightPosition, 0);
		gl.glEnable(l);
	}

	/**
	 * Sorts the given shapes by their largest view-space depth and moves transparent shapes to the end.
	 * @param obj The list containing the X3DShapeNodes to sort
	 */
	private void sortShapesByDepth(ArrayWrapper.Obj obj)
	{
		sortKeys.clear();
		Point3D_fp out = new Vertex3D_fp();
		for (int i = 0; i<obj.size(); i++)
		{
			X3DShapeNode shape = (X3DShapeNode)obj.get(i);
			boxCorners = Point3D_fp.boxCorners(shape.getIntArray(2), shape.getIntArray(3), boxCorners);
			int maxZ = Integer.MIN_VALUE;
			for (int j = 0; j < boxCorners.length; j += 3)
			{
				Point3D_fp.transform(boxCorners[j], boxCorners[j + 1], boxCorners[j + 2], shape.viewMatrix, out);
				maxZ = Math.max(maxZ, out.z);
			}
			sortKeys.add(maxZ);
		}
		for (int i = 1; i < obj.size(); i++)
		{
			// Insertion sort
			int tempKey = sortKeys.get(i);
			Object tempObj = obj.get(i);
			int j = i;
			while (--j >= 0)
			{
				if (tempKey > sortKeys.get(j))
				{
					obj.set(j + 1, obj.get(j));
					obj.set(j, tempObj);
					sortKeys.set(j + 1, sortKeys.get(j));
					sortKeys.set(j, tempKey);
				}
			}
		}
		for (int i = obj.size() - 1; i >= 0; i--)
		{
			X3DShapeNode shape = (X3DShapeNode)obj.get(i);
			if (shape.alpha < 255 || (shape.findNode(decodeString("")) != null && shape.findNode(decodeString(""))
					.getImage(0).hasAlpha()))
			{
				obj.remove(shape);
				obj.add(shape);
			}
		}
	}

	/**
	 * Collects the visible shapes below the given node
	 * @param node The X3DNode to traverse
	 * @param gl The OpenGL context
	 */
	private void collectShapes(X3DNode node, GL gl)
	{
		X3DNode[] nodeChildren = node.getChildren();

		if (node.getType() == 44)
		{
			// Only the chosen child is traversed
			if (node.getInt(1) >= 0 && node.getInt(1) < node.getChildren().length)
				collectShapes(node.getChildren()[node.getInt(1)], gl);
		}
		else if (node.getType() == 24)
		{
			ArrayWrapper.copy(scene.getViewpointMatrix(), transformMatrix);
			Math3D.multiply(Math3D.invert(transformMatrix), node.worldMatrix, scene.tempMatrix);

			int[] center = node.getIntArray(1);
			Math3D.transform(center[0], center[1], center[2], scene.tempMatrix, true);
			float x = scene.tempMatrix[12];
			float y = scene.tempMatrix[13];
			float z = scene.tempMatrix[14];
			float dist = Math3D.length(x, y, z);

			int numRange = node.getIntArray(2).length;
			int i;
			for (i = numRange - 1; i >= 0; i--)
			{
				if (dist > node.getIntArray(2)[i])
				{
					collectShapes(node.getChildren()[i + 1], gl);
					break;
				}
			}
			if (i < 0 && node.getChildren().length > 0)
				collectShapes(node.getChildren()[0], gl);
			return;
		}
		else
		{
			for (int i = 0; i < nodeChildren.length; i++)
				collectShapes(nodeChildren[i], gl);
		}

		// Add shape node to the list
		if (node.getType() == 39 && node.getBoolean(5) && ((X3DShapeNode)node).alpha > 0)
		{
			((X3DShapeNode)node).update(this.scene);
			shapes.add(node);
		}
	}

	/**
	 * Binds a texture for a texture image
	 * @param texture The texture image
	 * @param smooth Whether to use linear filtering
	 * @param mipmap Whether to use mip mapping
	 * @param forceUpdate Whether to upload the pixels again even if the texture is resident
	 * @param gl The OpenGL context
	 * @param textureCache The cache of texture names
	 */
	private static void bindTexture(Texture3D texture, boolean smooth, boolean mipmap, boolean forceUpdate,
			GL gl, Hash textureCache)
	{
		// Do we have this texture cached?
		boolean textureCached = false;
		int[] textureID = (int[])textureCache.get(texture.hashCode());
		if (textureID != null)
		{
			textureCached = gl.glAreTexturesResident(1, textureID, 0, new byte[1], 0);
		}
		if (textureID == null)
		{
			textureID = new int[1];
			gl.glGenTextures(1, textureID, 0);
			textureCache.put(texture.hashCode(), textureID);
		}

		gl.glBindTexture(GL.GL_TEXTURE_2D, textureID[0]);

		if (!textureCached)
		{
			// Provide texture data
			int magMode = smooth ? GL.GL_LINEAR : GL.GL_NEAREST;

			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, magMode);

			int minMode = magMode;
			if (mipmap) minMode = (smooth ? GL.GL_LINEAR_MIPMAP_LINEAR : GL.GL_NEAREST_MIPMAP_NEAREST);

			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, minMode);
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);

			int numLevels = 0;
			if (mipmap) numLevels = Math.max(texture.getWidthBits(0), texture.getHeightBits(0));

			for (int i = 0; i <= numLevels; i++)
			{
				gl.glTexImage2D(GL.GL_TEXTURE_2D, i, 4, 1 << Math3D.nonNegative(texture.getWidthBits(i)),
						1 << Math3D.nonNegative(texture.getHeightBits(i)), 0, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(texture.getLevel(i).getPixels()));
			}
		}
		else if (texture.isDirty() || forceUpdate)
		{
			int numLevels = 0;
			if (mipmap) numLevels = Math.max(texture.getWidthBits(0), texture.getHeightBits(0));
			for (int i = 0; i <= numLevels; i++)
			{
				gl.glTexSubImage2D(GL.GL_TEXTURE_2D, i, 0, 0, 1 << Math3D.nonNegative(texture.getWidthBits(i)),
						1 << Math3D.nonNegative(texture.getHeightBits(i)), GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(texture.getLevel(i).getPixels()));
			}
		}
	}

	/**
	 * Renders the X3DShapeNode
	 * @param node The X3DShapeNode to render
	 * @param gl The OpenGL context
	 * @param mode The OpenGL render mode
	 */
	private void renderShape(X3DShapeNode node, GL gl, int mode)
	{
		int coloringMode = node.renderMode;

		if (lights.size() == 0 && !this.scene.getNode(4).getBoolean(4))
		{
			if (node.renderMode != 4)
				coloringMode = 5;
		}

		// Is this object textured?
		int[] texCoords = null;
		if (node.hasTexCoords)
			texCoords = node.texCoordNodes[0].getIntArray(0);
		X3DNode texture = node.findNode(decodeString(""));
		boolean textured = (node.hasTexCoords &&
				(texture.getImage(0).hasColor() && node.colorTextureLevel > 0 ||
				texture.getImage(0).hasAlpha() && node.alphaTextureLevel > 0));

		// Calculate environment map, if we have one
		if (this.hasEnvMap)
		{
			if (node.equals(this.scene.getNode(5).getNode(27)))
				Renderer.updateEnvironmentMap(node, this.scene);
			else
				Renderer.mapEnvironment(node, this.scene, scratchVertices);
		}

		if (node.equals(this.scene.getNode(5).getNode(27)))
		{
			// Environment map shape
			// Disable the first texture unit
			Texture3D mainTexture = texture.getImage(0);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glDisable(GL.GL_TEXTURE_2D);

			// Set up the second texture unit
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gl.glEnable(GL.GL_TEXTURE_2D);

			if (mainTexture.hasAlpha())
				bindTexture(mainTexture, this.scene.getNode(5).getBoolean(5), false, this.hasEnvMap, gl, textureCache);

			gl.glMatrixMode(GL.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glScalef(3.0517578e-05F, -3.0517578e-05F, 1);

			// Take the color from the constant and the alpha from the texture
			gl.glTexEnviv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_COLOR, new int[]{(node.diffuseColor & 0xff0000) << 7, (node.diffuseColor & 0xff00) << 15, (node.diffuseColor & 0xff) << 23, node.alpha << 23}, 0);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_REPLACE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_CONSTANT);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_MODULATE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_TEXTURE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
		}
		else if (textured)
		{
			// The first texture unit supplies the constant color
			Texture3D image = texture.getImage(0);

			int colorLevel = (texture.getImage(0).hasColor()) ? node.colorTextureLevel : 0;
			int alphaLevel = (texture.getImage(0).hasAlpha()) ? node.alphaTextureLevel : 0;

			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glEnable(GL.GL_TEXTURE_2D);

			int blendFactor;
			if (alphaLevel >= 255)
				blendFactor = 0;
			else
				blendFactor = ((255 - alphaLevel) * node.alpha) / (255 - ((alphaLevel * node.alpha) >> 8));

			gl.glTexEnviv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_COLOR, new int[]{(node.diffuseColor & 0xff0000) << 7, (node.diffuseColor & 0xff00) << 15, (node.diffuseColor & 0xff) << 23, node.alpha << 23}, 0);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_REPLACE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_REPLACE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_CONSTANT);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_CONSTANT);

			// Use the second texture unit to actually map the current texture
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gl.glEnable(GL.GL_TEXTURE_2D);

			// Create OpenGL texture object if we don't have it already
			bindTexture(image,
					this.scene.getNode(5).getBoolean(5),
					this.scene.getNode(5).getBoolean(6), false, gl, textureCache);

			// Get the texture transformation info
			gl.glMatrixMode(GL.GL_TEXTURE);
			gl.glLoadIdentity();

			X3DNode textureTransform = node.getNode(0).getNode(2);
			X3DNode[] texTrans = textureTransform.getNodeArray(0);
			if (texTrans.length > 0 && texTrans[0] != null)
			{
				int[] center = texTrans[0].getIntArray(0);
				int[] translation = texTrans[0].getIntArray(3);
				int[] scale = texTrans[0].getIntArray(2);
				float rotation = texTrans[0].getFloat(1);

				gl.glTranslatef(center[0] * 3.0517578e-05F, center[1] * 3.0517578e-05F, 0);
				gl.glTranslatef(translation[0] * 3.0517578e-05F, translation[1] * 3.0517578e-05F, 0);
				gl.glRotatef((float)((rotation * 180) / Math.PI), 0, 0, 1);
				gl.glScalef(scale[0] * 3.0517578e-05F, scale[1] * 3.0517578e-05F, 1);
				gl.glTranslatef(-center[0] * 3.0517578e-05F, -center[1] * 3.0517578e-05F, 0);
			}
			gl.glScalef(3.0517578e-05F, -3.0517578e-05F, 1);

			gl.glTexEnviv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_COLOR, new int[]{colorLevel << 23, colorLevel << 23, colorLevel << 23, blendFactor << 23}, 0);
			// Interpolate texture with combined color of previous unit
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_INTERPOLATE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_TEXTURE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_RGB, GL.GL_PREVIOUS);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_RGB, GL.GL_SRC_COLOR);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE2_RGB, GL.GL_CONSTANT);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND2_RGB, GL.GL_SRC_COLOR);

			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_INTERPOLATE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_TEXTURE);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_ALPHA, GL.GL_PREVIOUS);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_ALPHA, GL.GL_SRC_ALPHA);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE2_ALPHA, GL.GL_CONSTANT);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND2_ALPHA, GL.GL_SRC_ALPHA);
		}
		else
		{
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glDisable(GL.GL_TEXTURE_2D);
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gl.glDisable(GL.GL_TEXTURE_2D);
		}

		gl.glActiveTexture(GL.GL_TEXTURE2);
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glActiveTexture(textured ? GL.GL_TEXTURE2 : GL.GL_TEXTURE0);
		gl.glEnable(GL.GL_TEXTURE_2D);
		if (node.equals(this.scene.getNode(5).getNode(27)))
		{
			// Environment map rendered with the second texture unit
			gl.glDisable(GL.GL_TEXTURE_2D);
		}
		else
		{
			if (coloringMode == 4)
			{
				gl.glMatrixMode(GL.GL_TEXTURE);
				gl.glLoadIdentity();
				gl.glScalef(1, -1, 1);

				bindTexture(node.sphereTexture,
						this.scene.getNode(5).getBoolean(5),
						this.scene.getNode(5).getBoolean(6), false, gl, textureCache);

				gl.glTexGeni(GL.GL_S, GL.GL_TEXTURE_GEN_MODE, GL.GL_SPHERE_MAP);
				gl.glTexGeni(GL.GL_T, GL.GL_TEXTURE_GEN_MODE, GL.GL_SPHERE_MAP);
				gl.glEnable(GL.GL_TEXTURE_GEN_S);
				gl.glEnable(GL.GL_TEXTURE_GEN_T);

				gl.glTexEnviv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_COLOR, new int[]{node.shininess << 23, node.shininess << 23, node.shininess << 23, node.alpha << 23}, 0);
				// Interpolate texture with combined color of previous unit
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_INTERPOLATE);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_TEXTURE);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_RGB, GL.GL_PREVIOUS);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_RGB, GL.GL_SRC_COLOR);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE2_RGB, GL.GL_CONSTANT);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND2_RGB, GL.GL_SRC_COLOR);

				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_REPLACE);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_PREVIOUS);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
			}
			else if (textured)
			{
				if (!gl.glAreTexturesResident(1, blankTexture, 0, new byte[1], 0))
				{
					gl.glDeleteTextures(1, blankTexture, 0);
					gl.glGenTextures(1, blankTexture, 0);
					gl.glBindTexture(GL.GL_TEXTURE_2D, blankTexture[0]);
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, 1, 1, 0, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(new int[]{-1}));
				}
				gl.glBindTexture(GL.GL_TEXTURE_2D, blankTexture[0]);
				// Combine the lit color with the textured color of the previous units
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_COMBINE);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_RGB, GL.GL_MODULATE);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_RGB, GL.GL_PRIMARY_COLOR);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_RGB, GL.GL_PREVIOUS);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_RGB, GL.GL_SRC_COLOR);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_COMBINE_ALPHA, GL.GL_MODULATE);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE0_ALPHA, GL.GL_PRIMARY_COLOR);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_SOURCE1_ALPHA, GL.GL_PREVIOUS);
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_OPERAND1_ALPHA, GL.GL_SRC_ALPHA);
			}
			else
			{
				gl.glDisable(GL.GL_TEXTURE_2D);
			}
		}

		lightAmbient[0] = (node.ambientIntensity << 23);
		lightAmbient[1] = (node.ambientIntensity << 23);
		lightAmbient[2] = (node.ambientIntensity << 23);
		lightAmbient[3] = 0x7fffffff; // 1.0
		if (textured)
		{
			lightDiffuse[0] = lightDiffuse[1] = lightDiffuse[2] = 0x7fffffff;
		}
		else
		{
			lightDiffuse[0] = (node.diffuseColor & 0xff0000) << 7;
			lightDiffuse[1] = (node.diffuseColor & 0xff00) << 15;
			lightDiffuse[2] = (node.diffuseColor & 0xff) << 23;
		}
		lightDiffuse[3] = (node.alpha << 23) | 0x7fffff;

		lightSpecular[0] = (node.specularColor & 0xff0000) << 7;
		lightSpecular[1] = (node.specularColor & 0xff00) << 15;
		lightSpecular[2] = (node.specularColor & 0xff) << 23;
		lightSpecular[3] = 0x7fffffff; // 1.0

		emission[0] = (node.emissiveColor & 0xff0000) << 7;
		emission[1] = (node.emissiveColor & 0xff00) << 15;
		emission[2] = (node.emissiveColor & 0xff) << 23;
		emission[3] = 0x7fffffff; // 1.0

		gl.glMaterialiv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, lightAmbient, 0);
		gl.glMaterialiv(GL.GL_FRONT_AND_BACK, GL.GL_DIFFUSE, lightDiffuse, 0);
		gl.glMaterialiv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, lightSpecular, 0);
		gl.glMaterialiv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, emission, 0);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, node.shininess / 2f);
		gl.glColor4iv(lightDiffuse, 0);

		//If backfaces should be culled
		if (node.cullBackFaces)
		{
			gl.glEnable(GL.GL_CULL_FACE);
			gl.glCullFace(GL.GL_BACK);
		}
		else gl.glDisable(GL.GL_CULL_FACE);

		if (node.counterClockwise)
			gl.glFrontFace(GL.GL_CCW);
		else
			gl.glFrontFace(GL.GL_CW);

		if (coloringMode == 5 || coloringMode == 4)
		{
			// Unlit
			gl.glDisable(GL.GL_LIGHTING);
		}
		else if (coloringMode == 1)
		{
			// Lit with face normals
			gl.glEnable(GL.GL_LIGHTING);
		}
		else
		{
			// Lit with smooth shading
			gl.glShadeModel(GL.GL_SMOOTH);
			gl.glEnable(GL.GL_LIGHTING);
		}

		if (coloringMode == 8)
		{
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_POINT);
			gl.glDisable(GL.GL_LIGHTING);
		}
		else if (coloringMode == 6 || coloringMode == 7)
		{
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
			gl.glDisable(GL.GL_LIGHTING);

			if (this.scene.getNode(5).getBoolean(13))
			{
				int color = this.scene.getNode(5).getInt(14);
				lightDiffuse[0] = (color & 0xff0000) << 7;
				lightDiffuse[1] = (color & 0xff00) << 15;
				lightDiffuse[2] = (color & 0xff) << 23;
				lightDiffuse[3] = (node.alpha << 23) | 0x7fffff;
				gl.glColor4iv(lightDiffuse, 0);
			}

			node.prepareWireframe();
		}
		else gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);

		if (node.alpha < 255)
			gl.glDepthMask(false);
		else
			gl.glDepthMask(true);
		boolean changed = node.dirty;
		if (this.scene.getNode(4).getField(4).changed && node.renderMode != 5)
			changed = true;
		if (displayListCache.get(node.hashCode()) == null || changed ||
				(coloringMode == 7 && scene.needsRendering()))
		{
			// Create a new list with this shape
			if (node.polygons == null)
				return;
			node.dirty = false;
			displayListCache.put(node.hashCode(), node);
			gl.glNewList(node.hashCode(), GL.GL_COMPILE_AND_EXECUTE);
			gl.glEnable(GL.GL_RESCALE_NORMAL);
			if (coloringMode == 7)
			{
				// Draw only the visible edges
				for (int k = 0; k < node.polygons.length; k++)
				{
					Polygon3D p = node.polygons[k];
					boolean line0 = (p.edge0 >= 0 && node.edges.visible[p.edge0]);
					boolean line1 = (p.edge1 >= 0 && node.edges.visible[p.edge1]);
					boolean line2 = (p.edge2 >= 0 && node.edges.visible[p.edge2]);
					if (line0)
					{
						gl.glBegin(GL.GL_LINE_STRIP);
						gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord0));
						gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord1));
						gl.glEnd();
					}
					if (line1)
					{
						gl.glBegin(GL.GL_LINE_STRIP);
						gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord1));
						gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord2));
						gl.glEnd();
					}
					if (line2)
					{
						gl.glBegin(GL.GL_LINE_STRIP);
						gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord2));
						gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord0));
						gl.glEnd();
					}
				}
			}
			else
			{
				// Render the polygons
				gl.glEdgeFlag(true);
				for (int k = 0; k < node.polygons.length; k++)
				{
					Polygon3D p = node.polygons[k];
					gl.glPushName(k);
					gl.glBegin(GL.GL_TRIANGLES);
					if (coloringMode == 1)
					{
						gl.glNormal3i(p.nx << 16, p.ny << 16, p.nz << 16);
					}
					if (coloringMode == 7)
						gl.glEdgeFlag(p.edge0 >= 0 && node.edges.visible[p.edge0]);
					else if (coloringMode != 6)
					{
						if (coloringMode != 5 && coloringMode != 1)
						{
							int d = 3 * node.normalIndex(p.normal0);
							gl.glNormal3i(node.normals[d] << 16,
									node.normals[d + 1] << 16, node.normals[d + 2] << 16);
						}
						if (texCoords != null)
						{
							int t = 2 * node.texCoordIndex(p.texCoord0);
							gl.glMultiTexCoord2i(GL.GL_TEXTURE1, texCoords[t], texCoords[t + 1]);
						}
					}
					gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord0));
					if (coloringMode == 7)
						gl.glEdgeFlag(p.edge1 >= 0 && node.edges.visible[p.edge1]);
					else if (coloringMode != 6)
					{
						if (coloringMode != 5 && coloringMode != 1)
						{
							int d = 3 * node.normalIndex(p.normal1);
							gl.glNormal3i(node.normals[d] << 16,
									node.normals[d + 1] << 16, node.normals[d + 2] << 16);
						}
						if (texCoords != null)
						{
							int t = 2 * node.texCoordIndex(p.texCoord1);
							gl.glMultiTexCoord2i(GL.GL_TEXTURE1, texCoords[t], texCoords[t + 1]);
						}
					}
					gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord1));
					if (coloringMode == 7)
						gl.glEdgeFlag(p.edge2 >= 0 && node.edges.visible[p.edge2]);
					else if (coloringMode != 6)
					{
						if (coloringMode != 5 && coloringMode != 1)
						{
							int d = 3 * node.normalIndex(p.normal2);
							gl.glNormal3i(node.normals[d] << 16,
									node.normals[d + 1] << 16, node.normals[d + 2] << 16);
						}
						if (texCoords != null)
						{
							int t = 2 * node.texCoordIndex(p.texCoord2);
							gl.glMultiTexCoord2i(GL.GL_TEXTURE1, texCoords[t], texCoords[t + 1]);
						}
					}
					gl.glVertex3iv(node.vertices, 3 * node.coordIndex(p.coord2));
					gl.glEnd();
					gl.glPopName();
				}
			}
			gl.glEndList();
		}
		else gl.glCallList(node.hashCode());

	}

	public void init(GLAutoDrawable drawable)
	{
	}

	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
	{
	}

	/**
	 * Renders the scene graph
	 * @param drawable The GLAutoDrawable object
	 */
	public void display(GLAutoDrawable drawable)
	{
		GL gl = drawable.getGL();

		// If the renderer needs to clean up display lists and textures, do so now
		if (listsDirty)
		{
			listsDirty = false;

			// De-allocate all display lists
			Hash.Enum dlCache = displayListCache.keys();
			while (dlCache.hasMoreElements())
			{
				// Make sure we don't try to deallocate a list that isn't allocated yet
				int list = ((Hash.WF3DInt)dlCache.nextElement()).value;
				if (gl.glIsList(list))
					gl.glDeleteLists(list, 1);
			}
			displayListCache.clear();

			// De-allocate all textures
			Hash.Enum texCache = textureCache.elements();
			while (texCache.hasMoreElements())
			{
				gl.glDeleteTextures(1, (int[])texCache.nextElement(), 0);
			}
			textureCache.clear();
		}

		// Draw the scene
		renderScene(gl);

	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h)
	{
	}

	/**
	 * Decodes the given string
	 * @param d The value to decode
	 * @return The decoded String
	 */
	private static String decodeString(String d)
	{
		char[] chars = d.toCharArray();
		for (int i = 0, l = chars.length; i < l; i++)
		{
			int key = 24;
			switch (i % 5)
			{
				case 0:
					key = 105;
					break;
				case 1:
					key = 26;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 44;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
}
