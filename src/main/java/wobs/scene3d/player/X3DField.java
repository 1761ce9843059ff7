/*
 * One mutable slot of an X3DNode; changed starts true, so a new field counts as changed until the
 * first end of frame.
 */
package wobs.scene3d.player;

/**
 * A field of a node: its value and whether it changed since the last end of frame
 */
public class X3DField
{
	public boolean changed = true;
	Object value;

	X3DField(Object value)
	{
		this.value = value;
	}

	public Texture3D getImage()
	{
		return (Texture3D)value;
	}
}
