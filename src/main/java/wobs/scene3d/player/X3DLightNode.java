/*
 * Adds no state to X3DNode; the type and field values passed in decide which light it is.
 */
package wobs.scene3d.player;

/**
 * A light: the headlight and DirectionalLight (type 14), or a PointLight (type 33)
 */
public class X3DLightNode extends X3DNode
{
	public X3DLightNode(int type, Object... values)
	{
		super(type, values);
	}
}
