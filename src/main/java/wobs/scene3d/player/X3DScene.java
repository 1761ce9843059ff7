/*
 * A root node that keeps the viewpoint outside its fields, builds the camera matrix from it, holds
 * pick results in touchedShape and touchPoint, and tracks change across both itself and the
 * viewpoint.
 */
package wobs.scene3d.player;

/**
 * The scene: fields 0 children, 4 headlight (a DirectionalLight), 5 settings, 6 near, 7 far.
 * The viewpoint's fields are 0 fieldOfView, 2 orientation (axis, angle), 3 position (scene units).
 */
public class X3DScene extends X3DNode
{
	public X3DNode viewpoint;
	public float[] tempMatrix = new float[16];
	public X3DShapeNode touchedShape;
	public Vertex3D_fp touchPoint = new Vertex3D_fp();
	public boolean pickingDisabled;

	private final float[] viewpointMatrix = new float[16];

	public X3DScene(X3DNode[] children, X3DNode viewpoint, X3DLightNode headlight, X3DNode settings, float near, float far)
	{
		super(-1, children, null, null, null, headlight, settings, near, far);
		this.viewpoint = viewpoint;
	}

	/** Camera to world, from the viewpoint's orientation and position */
	public float[] getViewpointMatrix()
	{
		float[] r = (float[])viewpoint.getField(2).value, t = (float[])viewpoint.getField(3).value, m = viewpointMatrix;
		// The normalized axis and angle go through the axis-angle rotation formula; angle 0 gives
		// the identity. Slots 12..14 are never written and stay 0, and the same private array
		// comes back on every call, so callers copy it before changing it, as X3DShapeNode.update
		// does.
		float l = Math3D.invLength(r[0], r[1], r[2]), x = r[0] * l, y = r[1] * l, z = r[2] * l;
		float c = (float)Math.cos(r[3]), s = (float)Math.sin(r[3]), d = 1 - c;
		m[0] = c + x * x * d;     m[1] = x * y * d - z * s; m[2] = x * z * d + y * s;  m[3] = t[0];
		m[4] = y * x * d + z * s; m[5] = c + y * y * d;     m[6] = y * z * d - x * s;  m[7] = t[1];
		m[8] = z * x * d - y * s; m[9] = z * y * d + x * s; m[10] = c + z * z * d; m[11] = t[2];
		m[15] = 1;
		return m;
	}

	/** Whether a field changed since the last end of frame */
	public boolean needsRendering()
	{
		return changed(false) | viewpoint.changed(false);
	}

	/** Ends the frame: clears the fields' changed flags */
	public void endOfFrame()
	{
		// The viewpoint is a Java field, not one of the node's fields, so it is walked on its own
		// here and in needsRendering.
		changed(true);
		viewpoint.changed(true);
	}
}
