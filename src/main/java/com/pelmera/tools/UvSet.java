package com.pelmera.tools;

/**
 * Simple definition of an UV start and end coordinate.
 */
public class UvSet
{
	public UvCoords start;
	public UvCoords end;
	
	public UvSet()
	{
		start = new UvCoords(0, 0);
		end = new UvCoords(1, 1);
	}
	
	public UvSet(float start_u, float start_v, float end_u, float end_v)
	{
		start = new UvCoords(start_u, start_v);
		end = new UvCoords(end_u, end_v);
	}
}
