/*
 * Stand-in for JOGL 1.1's GLCanvas: JOGL 2's AWT canvas on a GL2 (compatibility) profile, calling
 * JOGL 1.1 listeners with a GL that hands each call on to JOGL 2's GL2.
 */
package javax.media.opengl;

import java.io.OutputStream;
import java.io.PrintStream;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.TraceGL2;

public class GLCanvas extends com.jogamp.opengl.awt.GLCanvas
{
	/** Hands each call on to the real GL2 (tracing into a null stream) */
	private static class HandOnGL extends TraceGL2 implements GL
	{
		final GL2 real;

		HandOnGL(GL2 real)
		{
			super(real, new PrintStream(OutputStream.nullOutputStream()));
			this.real = real;
		}
	}

	private HandOnGL gl;
	private final GLAutoDrawable drawable = () -> {
		GL2 real = getGL().getGL2();
		if (gl == null || gl.real != real)
			gl = new HandOnGL(real);
		return gl;
	};

	public GLCanvas()
	{
		// Always asks for a GL2 profile, whereas JOGL 1.1's no-argument GLCanvas takes default
		// capabilities.
		super(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
	}

	public void addGLEventListener(final GLEventListener listener)
	{
		// Listeners receive a drawable that offers only getGL, whereas JOGL 1.1 passes the canvas
		// itself.
		addGLEventListener(new com.jogamp.opengl.GLEventListener() {
			public void init(com.jogamp.opengl.GLAutoDrawable d) { listener.init(drawable); }
			public void dispose(com.jogamp.opengl.GLAutoDrawable d) { }
			public void display(com.jogamp.opengl.GLAutoDrawable d) { listener.display(drawable); }
			public void reshape(com.jogamp.opengl.GLAutoDrawable d, int x, int y, int w, int h) { listener.reshape(drawable, x, y, w, h); }
		});
	}
}
