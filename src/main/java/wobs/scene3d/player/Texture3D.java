/*
 * Wraps a caller-owned pixel array with power-of-two sides and builds its mip chain lazily, on the
 * first getLevel after creation or update. Writers change level 0 through getPixels and then call
 * update, which drops the chain and raises a dirty flag that isDirty reports once.
 */
package wobs.scene3d.player;

/**
 * A texture image of 2^widthBits by 2^heightBits ARGB pixels, top row first, with its mip levels
 * down to 1x1
 */
public class Texture3D
{
	private final int widthBits, heightBits, components;
	private final int[] pixels;
	private Texture3D[] levels;
	private boolean dirty;

	/**
	 * @param components 1 grey, 2 grey and alpha, 3 RGB, 4 RGB and alpha, as in a PixelTexture
	 */
	public Texture3D(int widthBits, int heightBits, int components, int[] pixels)
	{
		this.widthBits = widthBits;
		this.heightBits = heightBits;
		this.components = components;
		this.pixels = pixels;
	}

	public boolean hasColor()
	{
		return components >= 3;
	}

	public boolean hasAlpha()
	{
		return components % 2 == 0;
	}

	/** Whether the pixels changed since this was last asked */
	public boolean isDirty()
	{
		boolean wasDirty = dirty;
		// Reading clears the flag, so a second call returns false until the next update; a new
		// texture starts clean.
		dirty = false;
		return wasDirty;
	}

	/** Marks level 0's pixels changed: the other levels are built again */
	public void update()
	{
		levels = null;
		dirty = true;
	}

	/** The log2 width of a level (level 0's minus the level; the caller clamps at 0) */
	public int getWidthBits(int level)
	{
		return widthBits - level;
	}

	public int getHeightBits(int level)
	{
		return heightBits - level;
	}

	public Texture3D getLevel(int level)
	{
		if (levels == null)
		{
			// One level for each halving of the longer side: 8x8 gives 4 levels (8, 4, 2, 1), and
			// 8x2 gives 8x2, 4x1, 2x1, 1x1.
			levels = new Texture3D[Math.max(widthBits, heightBits) + 1];
			levels[0] = this;
			for (int i = 1; i < levels.length; i++)
				levels[i] = levels[i - 1].half();
		}
		return levels[level];
	}

	public int[] getPixels()
	{
		return pixels;
	}

	/** The next mip level: each pixel the mean of a 2x2 block (or of the 2 or 1 pixels a side of 1 leaves) */
	private Texture3D half()
	{
		// On a side already one pixel long the step is 1, so both samples along it read the same
		// pixel and sum / 4 is still the mean.
		int sx = widthBits > 0 ? 2 : 1, sy = heightBits > 0 ? 2 : 1;
		int wb = Math.max(0, widthBits - 1), hb = Math.max(0, heightBits - 1);
		int[] out = new int[1 << (wb + hb)];
		for (int i = 0; i < out.length; i++)
		{
			int x = (i & ((1 << wb) - 1)) * sx, y = (i >> wb) * sy;
			for (int shift = 0; shift < 32; shift += 8)
			{
				int sum = 0;
				for (int j = 0; j < 4; j++)
					sum += pixels[((y + (j >> 1) * (sy - 1)) << widthBits) + x + (j & 1) * (sx - 1)] >>> shift & 0xff;
				out[i] |= (sum / 4) << shift;
			}
		}
		return new Texture3D(wb, hb, components, out);
	}
}
