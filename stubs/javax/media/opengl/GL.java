/*
 * Stand-in for JOGL 1.1's GL interface: JOGL 1.1's natives are 32-bit only, so this project runs on
 * JOGL 2, whose GL2 holds every constant and call of JOGL 1.1's GL that the renderer makes.
 */
package javax.media.opengl;

/**
 * Unlike JOGL 1.1's GL, which declares its own calls and constants, this GL declares none and
 * takes them all from JOGL 2's GL2.
 */
public interface GL extends com.jogamp.opengl.GL2
{
}
