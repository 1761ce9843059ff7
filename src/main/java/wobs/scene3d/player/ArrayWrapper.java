/*
 * Thin helpers over System.arraycopy and Arrays.fill, plus ArrayList subclasses that serve as
 * growable object and int lists.
 */
package wobs.scene3d.player;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Array helpers and growable lists
 */
public class ArrayWrapper
{
	public static void copy(float[] from, float[] to)
	{
		// Copies from.length floats from index 0, so to must be at least as long as from.
		System.arraycopy(from, 0, to, 0, from.length);
	}

	public static void fill(int[] array, int count, int value)
	{
		Arrays.fill(array, 0, count, value);
	}

	/** A growable list of objects */
	public static class Obj extends ArrayList<Object>
	{
		public Obj(int capacity)
		{
			super(capacity);
		}

		/** Removes the last n elements */
		public void removeLast(int n)
		{
			// Clearing the subList view removes that tail from this list; an n larger than size()
			// gives a negative start and the call throws.
			subList(size() - n, size()).clear();
		}
	}

	/** A growable list of ints */
	public static class Int extends ArrayList<Integer>
	{
		public Int(int capacity)
		{
			super(capacity);
		}
	}
}
