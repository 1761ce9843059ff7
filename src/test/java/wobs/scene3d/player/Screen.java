/*
 * Draws scenes in one shared 128-by-128 window and reads each frame back for the tests. The canvas
 * calls its listeners in the order they were added: a Player, then the renderer, then Screen, so
 * Screen.display sees the finished frame. draw hands the renderer the scene and pick point and
 * then calls canvas.display, and the tests expect that frame to have run when draw returns.
 */
package wobs.scene3d.player;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;

/**
 * A window drawing scenes as the Player does (background, then the renderer), reading the pixels back
 */
class Screen implements GLEventListener
{
	static final int SIZE = 128;
	private static Screen screen;

	final GLRenderer_hardware renderer = new GLRenderer_hardware();
	final GLCanvas canvas = new GLCanvas();
	/** Top row first, 0xRRGGBB */
	int[] pixels = new int[SIZE * SIZE];
	/** Runs on the GL context after the renderer */
	java.util.function.Consumer<GL> probe = gl -> { };

	static Screen get() throws InterruptedException
	{
		// Built only once. It polls every 20 ms until the canvas is realized and 128 pixels wide,
		// so no frame is read at another size.
		if (screen == null)
		{
			screen = new Screen();
			Frame frame = new Frame();
			screen.canvas.addGLEventListener(new Player());
			screen.canvas.addGLEventListener(screen.renderer);
			screen.canvas.addGLEventListener(screen);
			frame.add(screen.canvas);
			frame.setSize(SIZE, SIZE);
			frame.setVisible(true);
			while (!screen.canvas.isRealized() || screen.canvas.getWidth() != SIZE)
				Thread.sleep(20);
		}
		return screen;
	}

	/** Draws one frame, picking at (x, y) */
	Screen draw(X3DScene scene, int x, int y)
	{
		Dimension size = new Dimension(SIZE, SIZE);
		renderer.configure(scene, new Rectangle(size), size, x, y, false, false);
		canvas.display();
		return this;
	}

	Screen draw(X3DScene scene)
	{
		// (-1, -1) lies off the canvas.
		return draw(scene, -1, -1);
	}

	int pixel(int x, int y)
	{
		return pixels[y * SIZE + x];
	}

	static int red(int color)
	{
		return color >> 16 & 0xff;
	}

	static int green(int color)
	{
		return color >> 8 & 0xff;
	}

	static int blue(int color)
	{
		return color & 0xff;
	}

	public void display(GLAutoDrawable drawable)
	{
		GL gl = drawable.getGL();
		IntBuffer buffer = IntBuffer.allocate(SIZE * SIZE);
		// BGRA with 8_8_8_8_REV gives 0xAARRGGBB ints on any byte order. GL rows run bottom up, so
		// row y is taken from row 127 - y, and the mask drops alpha.
		gl.glReadPixels(0, 0, SIZE, SIZE, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				pixels[y * SIZE + x] = buffer.get((SIZE - 1 - y) * SIZE + x) & 0xffffff;
		probe.accept(gl);
	}

	public void init(GLAutoDrawable drawable)
	{
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
	{
	}

	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
	{
	}
}
