/*
 * Stores a node as a type number plus a fixed array of positional fields, each with its own
 * changed flag. Setting a field that holds a node or node array points those children's parent
 * back here, and findNode and changed walk the same node-valued fields depth first, in field
 * order. changed(true) is how the end of a frame clears every flag in a subtree.
 */
package wobs.scene3d.player;

/**
 * A node of the scene graph: its type (VRML97's node names in alphabetical order from Anchor = 0,
 * -1 for the player's own nodes) and its fields, in VRML97's field order
 */
public class X3DNode
{
	private static final X3DNode[] NONE = new X3DNode[0];

	/** Object to world, row-major; 12..14 receive Math3D.transform's results */
	public float[] worldMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	/** The DEF name, null when unnamed */
	public String name;

	private final int type;
	private final X3DField[] fields;
	private X3DNode parent;

	public X3DNode(int type, Object... values)
	{
		this.type = type;
		fields = new X3DField[values.length];
		for (int i = 0; i < values.length; i++)
		{
			// Fields start empty and are filled through set, so constructor values also get their
			// parent links and changed flags.
			fields[i] = new X3DField(null);
			set(i, values[i]);
		}
	}

	/** Sets a field's value and marks it changed */
	public void set(int i, Object value)
	{
		fields[i].value = value;
		fields[i].changed = true;
		// A node placed in two fields keeps only the parent set last; null entries in node arrays
		// are skipped.
		for (X3DNode node : nodesOf(value))
			if (node != null)
				node.parent = this;
	}

	private static X3DNode[] nodesOf(Object value)
	{
		if (value instanceof X3DNode)
			return new X3DNode[]{(X3DNode)value};
		return value instanceof X3DNode[] ? (X3DNode[])value : NONE;
	}

	public int getType()
	{
		return type;
	}

	public X3DField getField(int i)
	{
		return fields[i];
	}

	public boolean getBoolean(int i)
	{
		return (Boolean)fields[i].value;
	}

	public int getInt(int i)
	{
		// Casts and unboxes: a field of another type throws ClassCastException, and a null one a
		// NullPointerException.
		return (Integer)fields[i].value;
	}

	public float getFloat(int i)
	{
		return (Float)fields[i].value;
	}

	public int[] getIntArray(int i)
	{
		return (int[])fields[i].value;
	}

	public X3DNode getNode(int i)
	{
		return (X3DNode)fields[i].value;
	}

	public X3DNode[] getNodeArray(int i)
	{
		return (X3DNode[])fields[i].value;
	}

	public Texture3D getImage(int i)
	{
		return fields[i].getImage();
	}

	/** The children of a grouping node (its field 0: children, Switch's choice, LOD's level) */
	public X3DNode[] getChildren()
	{
		// Anything else in field 0, or no fields at all, gives the shared empty array.
		return fields.length > 0 && fields[0].value instanceof X3DNode[] ? (X3DNode[])fields[0].value : NONE;
	}

	public X3DNode getParent()
	{
		return parent;
	}

	/** The node, at or below this one, whose DEF name is the given name */
	public X3DNode findNode(String name)
	{
		// The first match in depth-first field order wins; a null name argument throws here.
		if (name.equals(this.name))
			return this;
		for (X3DField field : fields)
			for (X3DNode node : nodesOf(field.value))
			{
				X3DNode found = node == null ? null : node.findNode(name);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Whether a field of this node or of a node below it changed since the last end of frame
	 * @param clear Whether to clear the flags
	 */
	public boolean changed(boolean clear)
	{
		boolean changed = false;
		for (X3DField field : fields)
		{
			// |= rather than || visits every field and child, so with clear set no flag survives
			// just because an earlier one was already true.
			changed |= field.changed;
			if (clear)
				field.changed = false;
			for (X3DNode node : nodesOf(field.value))
				if (node != null)
					changed |= node.changed(clear);
		}
		return changed;
	}
}
