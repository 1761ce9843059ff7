/*
 * Checks wireframe drawing of a cube of half size 2 in the three modes 6, 7 and 8 set on field 0
 * of node 5, and which of its edges count as visible. line looks for the green wire colour near a
 * point. visibleEdges updates the cube for the current viewpoint before asking it to prepare its
 * wireframe.
 */
package wobs.scene3d.player;

import static org.junit.Assert.*;
import static wobs.scene3d.player.Screen.*;

import org.junit.Test;

public class WireframeTest
{
	private final X3DShapeNode cube = Player.shape("cube", Player.appearance(0x808080, 0, null), Player.box(2, 0, false), 0, 0, 0);
	private final X3DScene scene = Player.scene(cube);

	/** The greenest pixel around (x, y): lines are drawn in green */
	private static int line(Screen screen, int x, int y)
	{
		int most = 0;
		// Searches a 3-by-3 block, since a one-pixel line may miss the exact pixel.
		for (int i = -1; i <= 1; i++)
			for (int j = -1; j <= 1; j++)
				most = Math.max(most, green(screen.pixel(x + i, y + j)));
		return most;
	}

	@Test
	public void drawsTrianglesVisibleEdgesOrPointsInTheWireframeColor() throws Exception
	{
		scene.getNode(5).set(13, true);
		scene.getNode(5).set(14, 0x00ff00);
		// The front face's outline (x 25), its diagonal (the center) and the back face's outline (x 38)
		scene.getNode(5).set(0, 6);
		Screen screen = Screen.get().draw(scene);
		assertTrue(line(screen, 25, 64) > 200 && line(screen, 64, 64) > 200 && line(screen, 38, 64) < 50);
		scene.getNode(5).set(0, 7);
		screen.draw(scene);
		assertTrue(line(screen, 25, 64) > 200 && line(screen, 64, 64) < 50 && line(screen, 38, 64) < 50);

		// Seen from behind, the back face's outline is the one drawn
		scene.viewpoint.set(2, new float[]{0, 1, 0, (float)Math.PI});
		scene.viewpoint.set(3, new float[]{0, 0, -10});
		screen.draw(scene);
		assertTrue(line(screen, 25, 64) > 200 && line(screen, 38, 64) < 50);

		scene.getNode(5).set(0, 8);
		screen.draw(scene);
		assertTrue(line(screen, 25, 25) > 50 && line(screen, 25, 64) < 50);
	}

	private int visibleEdges()
	{
		// update must come first so the edges follow the scene's viewpoint.
		cube.update(scene);
		cube.prepareWireframe();
		int count = 0;
		for (boolean visible : cube.edges.visible)
			count += visible ? 1 : 0;
		return count;
	}

	@Test
	public void visibleEdgesAreSilhouettesAndCreasesBesideAFaceTowardsTheCamera()
	{
		// Straight on, the front face's outline; triangulation adds no edges
		assertEquals(4, visibleEdges());
		assertEquals(12, cube.edges.visible.length);
		scene.viewpoint.set(3, new float[]{10, 10, 10});
		// From a corner three faces show: 3 * 4 edges, less the 3 edges they share, gives 9.
		assertEquals(9, visibleEdges());
		// Within the crease angle, only the silhouette
		cube.getNode(1).set(9, 2f);
		assertEquals(6, visibleEdges());
	}
}
