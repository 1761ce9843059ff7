/*
 * Stand-in for JOGL 1.1's GLAutoDrawable: only the member the renderer calls.
 */
package javax.media.opengl;

/**
 * Declares only getGL, whereas JOGL 1.1's GLAutoDrawable also declares display, addGLEventListener
 * and more.
 */
public interface GLAutoDrawable
{
	GL getGL();
}
