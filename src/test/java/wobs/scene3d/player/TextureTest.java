/*
 * Checks textured drawing through Screen: the checker under a texture transform with filtering on
 * and off, blending by texture alpha, sphere mapping on a box without texture coordinates, and the
 * mip levels Texture3D averages down. Texture3D's first two arguments are the base-2 logs of width
 * and height, as (1, 0) with two pixels shows, so the checker is 8 by 8.
 */
package wobs.scene3d.player;

import static org.junit.Assert.*;
import static wobs.scene3d.player.Screen.*;

import org.junit.Test;

public class TextureTest
{
	/** A box of half size 2 facing the camera, textured with a red and blue checker (transparent blue with alpha) */
	private static X3DScene checkerBox(int components, X3DNode... textureTransforms)
	{
		// With 4 components the blue texels get alpha 0.
		Texture3D checker = Player.checker(0xffff0000, components == 4 ? 0x000000ff : 0xff0000ff);
		X3DNode appearance = Player.appearance(0xffffff, 0, Player.pixelTexture(new Texture3D(3, 3, components, checker.getPixels())));
		appearance.getNode(2).set(0, textureTransforms);
		return Player.scene(Player.shape("checker", appearance, Player.box(2, 0, true), 0, 0, 0));
	}

	@Test
	public void drawsTheTextureMovedByItsTransformWithAndWithoutSmoothingAndMipmaps() throws Exception
	{
		for (boolean filtered : new boolean[]{false, true})
		{
			X3DScene scene = checkerBox(3);
			scene.getNode(5).set(5, filtered);
			scene.getNode(5).set(6, filtered);
			// Texel columns 0 and 1 of one row
			Screen screen = Screen.get().draw(scene);
			int texel0 = screen.pixel(30, 59), texel1 = screen.pixel(40, 59);
			assertTrue(Integer.toHexString(texel0), blue(texel0) > 120 && red(texel0) < 60);
			assertTrue(Integer.toHexString(texel1), red(texel1) > 120 && blue(texel1) < 60);

			// Moved by one texel
			scene = checkerBox(3, new X3DNode(47, new int[]{0, 0}, 0f, new int[]{32768, 32768}, new int[]{4096, 0}));
			int moved = Screen.get().draw(scene).pixel(40, 59);
			assertTrue(Integer.toHexString(moved), blue(moved) > 120 && red(moved) < 60);

			// A center alone (half a texel) leaves the texture in place
			scene = checkerBox(3, new X3DNode(47, new int[]{2048, 0}, 0f, new int[]{32768, 32768}, new int[]{0, 0}));
			int centered = Screen.get().draw(scene).pixel(40, 59);
			assertTrue(Integer.toHexString(centered), red(centered) > 120 && blue(centered) < 60);
		}
	}

	@Test
	public void textureAlphaBlendsAndSphereMapsMixTheirTexture() throws Exception
	{
		Screen screen = Screen.get().draw(checkerBox(4));
		int opaque = screen.pixel(40, 59), clear = screen.pixel(30, 59);
		assertTrue(Integer.toHexString(opaque), red(opaque) > 120);
		// The blue texel with alpha 0 blends away to near the background.
		assertTrue(Integer.toHexString(clear), red(clear) < 40 && blue(clear) < 60);

		// Without texture coordinates the texture is sphere-mapped, mixed into the colour by the shininess
		X3DNode green = Player.pixelTexture(Player.checker(0xff00ff00, 0xff00ff00));
		int color = screen.draw(Player.scene(Player.shape("shiny", Player.appearance(0xff0000, 0, green), Player.box(2, 0, false), 0, 0, 0))).pixel(64, 64);
		assertTrue(Integer.toHexString(color), red(color) > 100 && green(color) > 40);
	}

	@Test
	public void mipLevelsAverageDownToOnePixel()
	{
		Texture3D checker = Player.checker(0xff0000ff, 0xff00ff00);
		assertEquals(16, checker.getLevel(1).getPixels().length);
		// Level 3 of the 8-by-8 checker is one pixel: blue 255 and 0 average to 0x7f, and so does
		// green.
		assertEquals(0xff007f7f, checker.getLevel(3).getPixels()[0]);
		assertEquals(-1, checker.getWidthBits(4));

		Texture3D wide = new Texture3D(1, 0, 3, new int[]{0xff000000, 0xff0000fe});
		// At width 2 and height 1 only the width halves, and 0 and 0xfe average to 0x7f.
		assertArrayEquals(new int[]{0xff00007f}, wide.getLevel(1).getPixels());
	}
}
