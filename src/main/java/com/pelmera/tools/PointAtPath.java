package com.pelmera.tools;

// holds the state of a point moving along a path
public class PointAtPath {
	/**
	 * The point starts on path point start_offset and heads for the next one. At construction
	 * nextPointId is start_offset+1 and currentPosition is 0.
	 */
	public PointAtPath(int start_offset)
	{
		currentPointId = start_offset;
		nextPointId = currentPointId+1;
		currentPosition = 0;
	}
	
	// don't touch this values, they will be modified by the functions
	public float currentDistance; // the distance between this point and the next in near world units
	public float currentFactor; // normal position on path between this point and the next
	public float totalPercentage; // the percentage we went through the whole path
	
	public Vector3D currentPos3D = new Vector3D(); // a 3D vector position that describes the point on the path in 3D space
	public int currentPointId; // current id of the path-point
	public int nextPointId; // the next point id that we are approaching
	public float currentPosition; // the position at the path
}
