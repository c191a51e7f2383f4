/*
 * Axis-aligned 3D box grown one point at a time. min starts at 9999.9 and max at -9999.9 on every
 * axis, so the first addPoint sets both ends. The overlap tests read only x and y, or only x, and
 * ignore z.
 */
package com.pelmera.tools;

public class BoundingBox
{
	public Coords min = new Coords(9999.9f,9999.9f,9999.9f);
	public Coords max = new Coords(-9999.9f,-9999.9f,-9999.9f);
	
    /**
     * Restores the sentinels, which gives an empty box with min above max; isPointInside then
     * returns false for any point until a point is added.
     */
    void reset()
    {
    	min.x =  9999.9f;
    	min.y =  9999.9f;
    	min.z =  9999.9f;
    	max.x = -9999.9f;
    	max.y = -9999.9f;
    	max.z = -9999.9f;
    }
    
    void addPoint(float x, float y, float z)
    {
		if (x<min.x) min.x=x;
		if (y<min.y) min.y=y;
		if (z<min.z) min.z=z;
		if (x>max.x) max.x=x;
		if (y>max.y) max.y=y;
		if (z>max.z) max.z=z;

    }
    
    // DETERMINE WHETHER RECORDED BOX IS _OUTSIDE_ OR _OVERLAPPING_ A CERTAIN POINT (_OR_ TOTALLY INSIDE)!
    
    public boolean isPointInside(float x,float y)
    {
    	// Edges count as inside: a point exactly on min or max passes.
    	if(x<min.x) return false; if(x>max.x) return false;
    	if(y<min.y) return false; if(y>max.y) return false;
    	return true;
    }
    public boolean isBoxOverlapping_Xonly(float x,float add)
    {
    	// Treats the point as a segment from x-add to x+add; for example, x=5 and add=1 overlaps a
    	// box whose min.x is 5.5, because 6 is not below 5.5.
    	if(x+add<min.x) return false; if(x-add>max.x) return false;
    	return true;
    }
    // approximation of box-circle overlap, using a square of half-size add around the point
    public boolean isBoxOverlapping_XYonly(float x,float y,float add)
    {
    	if(x+add<min.x) return false; if(y+add<min.y) return false;
    	if(x-add>max.x) return false; if(y-add>max.y) return false;
    	return true;
    }
    
    /**
     * Math.abs keeps the result non-negative even on an empty box, unlike getWidth.
     */
    public float getHeightPositiveY() { return Math.abs(max.y-min.y); }
    public float getWidth() { return max.x-min.x; }
    public Coords getMiddlePoint() { return new Coords((min.x+max.x)/2,(min.y+max.y)/2,(min.z+max.z)/2); }
    public Coords getRandomPosInside()
    {
    	Coords pos = new Coords();
    	// Each axis is drawn independently within its own range.
    	pos.x = Tools.random(min.x, max.x);
    	pos.y = Tools.random(min.y, max.y);
    	pos.z = Tools.random(min.z, max.z);
    	return pos;
    }
}
