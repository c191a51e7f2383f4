/*
 * Mutable pair of float texture coordinates, with zero, copy and value constructors.
 */
package com.pelmera.tools;

public class UvCoords
{
	public float u;
	public float v;
	
	public UvCoords()
	{
		u = 0;
		v = 0;
	}
	
	public UvCoords(UvCoords copy_from)
	{
		u = copy_from.u;
		v = copy_from.v;
	}
	
	public UvCoords(float _u, float _v)
	{
		u = _u;
		v = _v;
	}

	public String toString()
	{
		return "u:" + u + ", v:" + v;
	}
}
