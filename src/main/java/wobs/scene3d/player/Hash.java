/*
 * An int-keyed HashMap that also hands out enumeration walkers: keys() wraps each key in a WF3DInt
 * and elements() walks the values, both through one Enum over the map's own iterator.
 */
package wobs.scene3d.player;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A hash table with int keys
 */
public class Hash extends HashMap<Integer, Object>
{
	/** A key, as given by keys() */
	public static class WF3DInt
	{
		public final int value;

		WF3DInt(int value)
		{
			this.value = value;
		}
	}

	/** Walks the keys or the elements */
	public static class Enum
	{
		private final Iterator<?> iterator;

		Enum(Iterator<?> iterator)
		{
			this.iterator = iterator;
		}

		public boolean hasMoreElements()
		{
			return iterator.hasNext();
		}

		public Object nextElement()
		{
			return iterator.next();
		}
	}

	public Enum keys()
	{
		// The stream is lazy, so each WF3DInt is made only when nextElement reaches it; changing
		// the map mid-walk makes the HashMap iterator underneath throw.
		return new Enum(keySet().stream().map(WF3DInt::new).iterator());
	}

	public Enum elements()
	{
		return new Enum(values().iterator());
	}
}
