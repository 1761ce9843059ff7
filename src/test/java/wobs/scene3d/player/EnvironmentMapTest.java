/*
 * Checks that drawing a scene writes into the alpha of a 32-by-32 Texture3D wherever a box, seen
 * from straight above, hides the floor. After each Screen.draw the test reads the map's pixels
 * back, and it expects the map to follow the box only once field 27 of node 5 has been set again.
 */
package wobs.scene3d.player;

import static org.junit.Assert.*;

import org.junit.Test;

public class EnvironmentMapTest
{
	/** The map's alpha at the floor point (x, z): the floor's texture runs from (-5, 5) to (5, -5) */
	private static int alpha(Texture3D map, float x, float z)
	{
		// Maps -5..5 onto texels 0..31 on each axis and keeps the unsigned top byte: x = z = 1.3
		// gives 6.3 / 10 * 32 = 20, so the texel read is 20 * 32 + 20 = 660.
		return map.getPixels()[(int)((z + 5) / 10 * 32) * 32 + (int)((x + 5) / 10 * 32)] >>> 24;
	}

	@Test
	public void mapsWhereTheBoxCoversTheFloor() throws Exception
	{
		Texture3D map = new Texture3D(5, 5, 2, new int[32 * 32]);
		X3DNode cube = new X3DNode(-1, null, null, null, null, null, Player.pixelTexture(map));
		X3DNode floor = Player.faceSet(Player.coordinate(new float[]{-5, 0, 5, 5, 0, 5, 5, 0, -5, -5, 0, -5}), new int[]{0, 1, 2, 3, -1}, 0, true,
				new X3DNode(46, (Object)new int[]{0, 0, 32768, 0, 32768, 32768, 0, 32768}), null);
		X3DShapeNode box = Player.shape("box", Player.appearance(0x808080, 0, null), Player.box(0.5f, 0, false), 1, 2, 1);
		X3DScene scene = Player.scene(box);
		scene.viewpoint.set(2, new float[]{1, 0, 0, -(float)Math.PI / 2});
		scene.viewpoint.set(3, new float[]{0, 10, 0});
		scene.getNode(5).set(27, Player.shape("floor", Player.appearance(0xff8000, 0, cube), floor, 0, 0, 0));

		// Off: no map
		Screen screen = Screen.get().draw(scene);
		assertEquals(0, alpha(map, 1.3f, 1.3f));

		// Seen from (0, 10, 0), the box covers the floor from 0.59 to 2 in x and z
		scene.getNode(5).set(18, true);
		scene.getNode(5).set(27, scene.getNode(5).getNode(27));
		screen.draw(scene);
		assertEquals(255, alpha(map, 1.3f, 1.3f));
		assertEquals(0, alpha(map, 0.3f, 1.3f));
		assertEquals(0, alpha(map, 2.3f, 2.3f));

		// Moved, and field 27 set again
		box.worldMatrix[3] = -1;
		screen.draw(scene);
		assertEquals(255, alpha(map, 1.3f, 1.3f));
		scene.getNode(5).set(27, scene.getNode(5).getNode(27));
		screen.draw(scene);
		assertEquals(0, alpha(map, 1.3f, 1.3f));
		assertEquals(255, alpha(map, -1.3f, 1.3f));
	}
}
