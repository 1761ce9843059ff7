/*
 * Checks that after invalidateDisplayLists the next frame deletes every display list and texture,
 * and that a later frame builds them again and draws the same pixels. The probe runs on the GL
 * context after each frame. It notes whether each shape's list exists under its hashCode and
 * counts the live texture names from 1 to 63.
 */
package wobs.scene3d.player;

import static org.junit.Assert.*;

import org.junit.Test;

public class InvalidateTest
{
	@Test
	public void deletesEveryListAndTextureOnTheNextFrameThenBuildsThemAgain() throws Exception
	{
		X3DShapeNode[] shapes = {Player.shape("a", Player.appearance(0xff0000, 0, null), Player.box(1, 0, false), -2.5f, 0, 0),
				Player.shape("b", Player.appearance(0x00ff00, 0, null), Player.sphere(1, 8), 0, 0, 0),
				Player.shape("c", Player.appearance(0xffffff, 0, Player.pixelTexture(Player.checker(0xffff0000, 0xff0000ff))), Player.box(1, 0, true), 2.5f, 0, 0)};
		X3DScene scene = Player.scene(shapes);
		Screen screen = Screen.get();
		int[] lists = new int[3], textures = new int[1];
		screen.probe = gl -> {
			for (int i = 0; i < 3; i++)
				lists[i] = gl.glIsList(shapes[i].hashCode()) ? 1 : 0;
			textures[0] = 0;
			for (int name = 1; name < 64; name++)
				textures[0] += gl.glIsTexture(name) ? 1 : 0;
		};
		// From the same start: no texture left bound by earlier scenes
		screen.renderer.invalidateDisplayLists();
		int[] first = screen.draw(scene).pixels.clone();
		assertArrayEquals(new int[]{1, 1, 1}, lists);
		assertTrue(textures[0] >= 2);

		// Only the blank texture the renderer keeps is left
		screen.renderer.invalidateDisplayLists();
		// An empty scene lets the deletion happen without building anything new.
		screen.draw(Player.scene());
		assertArrayEquals(new int[]{0, 0, 0}, lists);
		assertEquals(1, textures[0]);

		assertArrayEquals(first, screen.draw(scene).pixels);
		assertArrayEquals(new int[]{1, 1, 1}, lists);
		// Screen is shared by all tests, so the probe is reset here.
		screen.probe = gl -> { };
	}
}
