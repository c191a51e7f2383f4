/*
 * Holds an axis-aligned rectangle as two corner points, with copy, blend and inclusive hit-test
 * helpers that change the fields in place.
 */
package com.pelmera.tools;

public class Rectangle
{
	public float x1 = 0f, y1 = 0f, x2 = 0f, y2 = 0f;
	
	public Rectangle()
	{
		// default constructor
	}
	
	public Rectangle(float _x1, float _y1, float _x2, float _y2)
	{
		x1 = _x1; y1 = _y1; x2 = _x2; y2 = _y2;
	}

	// "Clone" or "Copy" constructor 
	public Rectangle(Rectangle copy_from_source)
	{
		this.copyFrom(copy_from_source);
	}
	
	// Interpolates the current rectangle to the target values, using a linear interpolation
	public void interpolate_linear(Rectangle target, float blend_factor)
	{
		float inv_blend = 1.0f - blend_factor;
		
		// Moves each coordinate the blend_factor share of the way to target: with x1 = 0,
		// target.x1 = 8 and 0.25 it becomes 2; 1 jumps to target, 0 keeps the current value.
		x1 = x1*inv_blend + target.x1*blend_factor;
		y1 = y1*inv_blend + target.y1*blend_factor;
		x2 = x2*inv_blend + target.x2*blend_factor;
		y2 = y2*inv_blend + target.y2*blend_factor;
	}
	
	public void copyFrom(Rectangle source)
	{
		x1 = source.x1; y1 = source.y1; x2 = source.x2; y2 = source.y2;
	}
	
	public void blendTo(Rectangle target, float percentage)
	{
		float inv_perc = 1.0f - percentage;
		
		x1 = x1*inv_perc + target.x1*percentage; 
		y1 = y1*inv_perc + target.y1*percentage;

		x2 = x2*inv_perc + target.x2*percentage; 
		y2 = y2*inv_perc + target.y2*percentage;
	}

	public boolean isPointInside_ensureTopLeftRightBottom(float x, float y)
	{
    	// Edges count as inside; if x1 > x2 or y1 > y2, every point returns false.
    	if ( x<x1 ) return false; if ( x>x2 ) return false;
    	if ( y<y1 ) return false; if ( y>y2 ) return false;
    	return true;
	}

	public String toString() 
	{
		return "RECT xy1:"+x1+","+y1+". xy2:"+x2+","+y2;
	}	
}
