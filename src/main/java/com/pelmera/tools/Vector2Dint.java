/*
 * Mutable integer 2D point with exact comparison, convertible through Vector2D.copyFrom.
 */
package com.pelmera.tools;

public class Vector2Dint
{
	public int x;
	public int y;
	
	public Vector2Dint(int initial_x, int initial_y)
	{
		x = initial_x;
		y = initial_y;
	}
	
	public void set(int new_x, int new_y)
	{
		x = new_x;
		y = new_y;
	}
	
	public boolean isIdentical(int _x, int _y)
	{
		return ((x == _x) && (y == _y));
	}
}
