/*
 * Checks what a draw with a pick point reports: the nearest shape under that pixel and, in
 * touchPoint, its surface point, depth and texture coordinates. As the asserts show, the front
 * box's face is 7.5 from the eye and the back box's face is 9. JUnit makes a new instance for each
 * test, so changes to scene stay within one test.
 */
package wobs.scene3d.player;

import static org.junit.Assert.*;

import org.junit.Test;

public class PickTest
{
	/**
	 * One pixel's size at distance 1. Pixel 64 lies half a pixel off centre, so at distance 7.5
	 * its x is 0.5 * PIXEL * 7.5.
	 */
	private static final double PIXEL = Math.tan(0.785398 / 2) / 64;

	private final X3DShapeNode front = Player.shape("front", Player.appearance(0xff0000, 0, null), Player.box(0.5f, 0, false), 0, 0, 2);
	private final X3DShapeNode back = Player.shape("back", Player.appearance(0x00ff00, 0, null), Player.box(1, 0, true), 0, 0, 0);
	private final X3DScene scene = Player.scene(back, front);

	private static double value(int depth)
	{
		// The mantissa sits in the upper bits and the exponent in the low six: (3 << 6) | 2 gives
		// 3 * 2^-2 = 0.75.
		return Math.scalb((double)(depth >> 6), -(depth & 63));
	}

	@Test
	public void touchesTheNearestShapeAtItsSurfacePoint() throws Exception
	{
		Screen screen = Screen.get().draw(scene, 64, 64);
		Vertex3D_fp p = scene.touchPoint;
		assertSame(front, scene.touchedShape);
		assertEquals(2.5, p.z / 32768.0, 0.001);
		assertEquals(0.5 * PIXEL * 7.5, p.x / 32768.0, 0.001);
		assertEquals(1 / 7.5, value(p.depth), 0.001);

		// On the box behind: its texture coordinates there
		screen.draw(scene, 76, 64);
		assertSame(back, scene.touchedShape);
		// u = (x + 1) / 2 across the back box's width of 2, where x is 12.5 pixels right of centre
		// at distance 9.
		assertEquals((12.5 * PIXEL * 9 + 1) / 2, p.u / 16777216.0, 0.001);
		assertEquals((-0.5 * PIXEL * 9 + 1) / 2, p.v / 16777216.0, 0.001);

		screen.draw(scene, 5, 5);
		assertNull(scene.touchedShape);
	}

	@Test
	public void culledBackFacesAndShapesOutsideNearAndFarAreNotTouched() throws Exception
	{
		// Seen from inside, a solid box shows only back faces
		X3DShapeNode room = Player.shape("room", Player.appearance(0xffffff, 0, null), Player.box(20, 0, false), 0, 0, 0);
		X3DScene inside = Player.scene(room);
		Screen screen = Screen.get().draw(inside, 64, 64);
		assertNull(inside.touchedShape);
		room.getNode(1).set(12, false);
		screen.draw(inside, 64, 64);
		assertSame(room, inside.touchedShape);

		// 7.6 lies past the front face at 7.5, so only the back box can be hit. Then 8.9 stops
		// short of that box's face at 9.
		scene.set(6, 7.6f);
		screen.draw(scene, 64, 64);
		assertSame(back, scene.touchedShape);
		scene.set(7, 8.9f);
		screen.draw(scene, 64, 64);
		assertNull(scene.touchedShape);
	}

	@Test
	public void pickingDisabledTouchesNothingAndRenderPickPicksOnlyTheTouchedShape() throws Exception
	{
		Screen screen = Screen.get().draw(scene, 64, 64);
		Vertex3D_fp again = new Vertex3D_fp();
		again.depth = 12345;
		screen.renderer.renderPick(back, 64, 64, again);
		assertEquals(12345, again.depth);
		screen.renderer.renderPick(front, 64, 64, again);
		assertEquals(scene.touchPoint.depth, again.depth);

		scene.pickingDisabled = true;
		screen.draw(scene, 64, 64);
		assertNull(scene.touchedShape);
	}
}
