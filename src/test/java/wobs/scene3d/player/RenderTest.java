/*
 * Renders small scenes through Screen and checks pixel colours: lighting, which child of a choice
 * node is drawn, the order of transparent drawing, the scope of lights, and the LOD level. Pixels
 * are read top row first, so a shape at (2, -2) lands near (96, 96) and one at (2, 2) near (96,
 * 32).
 */
package wobs.scene3d.player;

import static org.junit.Assert.*;
import static wobs.scene3d.player.Screen.*;

import org.junit.Test;

public class RenderTest
{
	@Test
	public void drawsLitShapesTheChosenSwitchChildAndBlendsTransparentOnes() throws Exception
	{
		// The glass comes first in the graph: it must still be drawn after the opaque box behind it
		X3DNode choice = new X3DNode(44, new X3DNode[]{Player.shape("hidden", Player.appearance(0x00ff00, 0, null), Player.box(1, 0, false), -2, -2, 0)}, 1);
		X3DScene scene = Player.scene(Player.shape("glass", Player.appearance(0x0000ff, 0.5f, null), Player.box(1, 0, false), 2, 2, 2),
				Player.shape("red", Player.appearance(0xff0000, 0, null), Player.box(1, 0, false), 2, 2, 0),
				Player.shape("lit", Player.appearance(0xffffff, 0, null), Player.box(1, 0, false), 2, -2, 0), choice);
		Screen screen = Screen.get().draw(scene);

		int lit = screen.pixel(96, 96), glass = screen.pixel(96, 32), background = screen.pixel(32, 96);
		assertTrue(Integer.toHexString(lit), red(lit) > 150 && green(lit) == red(lit) && blue(lit) == red(lit));
		assertEquals(0x1a1a26, background);
		// Half-transparent blue over red leaves both red and blue above 60.
		assertTrue(Integer.toHexString(glass), red(glass) > 60 && blue(glass) > 60 && green(glass) < 80);
	}

	@Test
	public void lightsReachTheirScopeAndNoLightDrawsUnlit() throws Exception
	{
		X3DLightNode pointLight = new X3DLightNode(33, 0f, new int[]{1, 0, 0}, 0xffffff, 0.3f, new int[]{0, 0, 10}, true);
		X3DLightNode directional = Player.directionalLight(0.7f, new int[]{0, 0, -1});
		X3DScene scene = Player.scene(pointLight,
				new X3DNode(19, (Object)new X3DNode[]{directional, Player.shape("in", Player.appearance(0x808080, 0, null), Player.box(1, 0, false), -2, 0, 0)}),
				Player.shape("out", Player.appearance(0x808080, 0, null), Player.box(1, 0, false), 2, 0, 0));
		scene.getNode(4).set(4, false);
		Screen screen = Screen.get().draw(scene);
		// The directional light shares a group with in (pixel 31) but not with out (pixel 96), so
		// only in gets its extra light.
		assertTrue(red(screen.pixel(31, 64)) > red(screen.pixel(96, 64)) + 40);

		directional.set(4, false);
		screen.draw(scene);
		assertEquals(screen.pixel(31, 64), screen.pixel(96, 64));

		pointLight.set(5, false);
		// With both lights off, the box is drawn unlit in its exact material colour.
		assertEquals(0x808080, screen.draw(scene).pixel(96, 64));
	}

	@Test
	public void lodChoosesTheLevelByDistanceFromTheViewer() throws Exception
	{
		X3DNode lod = new X3DNode(24, new X3DNode[]{Player.shape("near", Player.appearance(0x00ff00, 0, null), Player.box(1, 0, false), 0, 0, 0),
				Player.shape("far", Player.appearance(0xff0000, 0, null), Player.box(1, 0, false), 0, 0, 0)}, new int[]{0, 0, 0}, new int[]{15});
		// The test expects -10 in worldMatrix[11] to put the LOD past its one range of 15, so the
		// second child, red, is drawn.
		lod.worldMatrix[11] = -10;
		int color = Screen.get().draw(Player.scene(lod)).pixel(64, 64);
		assertTrue(Integer.toHexString(color), red(color) > green(color));
	}
}
