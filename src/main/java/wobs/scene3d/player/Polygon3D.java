/*
 * Holds one triangle built by X3DShapeNode.build and read by its wireframe pass and by Renderer;
 * the coord, texCoord and normal numbers are corner positions in the index lists, not vertex
 * numbers.
 */
package wobs.scene3d.player;

/**
 * One triangle of a face set: positions in its index lists, the numbers of its face outline's edges
 * (0-1, 1-2, 2-0; -1 for a diagonal added by triangulation) and its face normal (times 32767, as the renderer sends n << 16)
 */
public class Polygon3D
{
	public int coord0, coord1, coord2, texCoord0, texCoord1, texCoord2, normal0, normal1, normal2;
	public int edge0, edge1, edge2;
	public int nx, ny, nz;
	/** (normal . vertex) >> 9 */
	public int distance;
	/** Whether the camera is behind the triangle's plane */
	public boolean backFacing;
}
