/*
 * Holds the settings for one id: three sproxel file names, an x and y scale defaulting to 1, and a
 * rotation mode taken from the static constants that defaults to none.
 */
package com.pelmera.tools;

public class SproxelInfo
{
	public static int ROTATE_NONE = 0;
	public static int ROTATE_EAST = 1;
	public static int ROTATE_RANDOM = 2;
	public static float SCALE_RANDOM = -9999f;

	public String sproxelFile_correctWood = null;
	public String sproxelFile_deco = null;
	public String sproxelFile_RETURN = null;
	public float scale_x = 1f;
	public float scale_y = 1f;
	public int rotation = ROTATE_NONE;
	public String id;

	public SproxelInfo(String readId)
	{
		id = readId;
		scale_x = 1f;
		scale_y = 1f;
		rotation = ROTATE_NONE;
	}
}
