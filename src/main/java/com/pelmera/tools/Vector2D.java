/*
 * Mutable 2D float vector for in-place arithmetic, with angles in degrees measured from +y toward
 * +x: 0° is (0,1) and 90° is (1,0).
 */
package com.pelmera.tools;

public class Vector2D
{
	public float x;
	public float y;
	
	public Vector2D()
	{
		x = 0;
		y = 0;
	}
	
	public Vector2D(Vector2D copy_from)
	{
		copyFrom(copy_from);
	}
	
	public Vector2D(float angle_degrees)
	{
		setVectorFromAngleDegrees(angle_degrees);
	}
	
	public Vector2D(float initial_x, float initial_y)
	{
		set(initial_x, initial_y);
	}
	
	public void set(float initial_x, float initial_y)
	{
		x = initial_x;
		y = initial_y;
	}
	
	public void copyFrom(Vector2D copy_from)
	{
		x = copy_from.x;
		y = copy_from.y;
	}
	
	public void copyFrom(Vector2Dint copy_from)
	{
		x = (float)copy_from.x;
		y = (float)copy_from.y;
	}
	
	public void setVectorFromAngleDegrees(float angle_degrees)
	{
		// x takes sin and y takes cos so that 0° points along +y; 90° gives (1, ~0).
		float angle_radians = (angle_degrees / 180.0f) * (float)Math.PI;
		x = (float)Math.sin(angle_radians);
		y = (float)Math.cos(angle_radians);
	}
	
	public void setVectorFromAngleDegrees_keepingLength(float angle_degrees)
	{
		float old_length = length();
		setVectorFromAngleDegrees(angle_degrees);
		setLength(old_length);
	}
	
	/**
	 * Takes the new direction at the previous length: old (3,4) with direction (1,0) gives (5,0).
	 */
	public void setVector_keepingLength(float x_direction, float y_direction)
	{
		float old_length = length();
		x = x_direction;
		y = y_direction;
		setLength(old_length);
	}
	
	public String toString()
	{
		return "x:" + x + ", y:" + y;
	}
	
	public String toStringAsInt()
	{
		return "x:" + (int)x + ", y:" + (int)y;
	}
	
	public String toStringAsIntX10()
	{
		// Keeps one decimal by truncation: 1.27 prints as 12.
		return "x:" + (int)(x * 10.0f) + ", y:" + (int)(y * 10.0f);
	}
	
	/**
	 * Moves each non-zero component toward 0 by amount_to_shrink, clamping at 0 instead of
	 * crossing it; returns true only when both were already 0 on entry. Example: (0.3, -2) with
	 * 0.5 gives (0, -1.5) and false.
	 */
	public boolean shrinkTowardsZero(float amount_to_shrink)
	{
		boolean both_zero = true;
		if (Math.abs(x) > 0.0f)
		{
			both_zero = false;
			float sign_x = Math.signum(x);
			x -= sign_x * amount_to_shrink;
			if ((sign_x > 0.0f) && (x < 0.0f))
				x = 0.0f;
			if ((sign_x < 0.0f) && (x > 0.0f))
				x = 0.0f;
		}
		if (Math.abs(y) > 0.0f)
		{
			both_zero = false;
			float sign_y = Math.signum(y);
			y -= sign_y * amount_to_shrink;
			if ((sign_y > 0.0f) && (y < 0.0f))
				y = 0.0f;
			if ((sign_y < 0.0f) && (y > 0.0f))
				y = 0.0f;
		}
		return both_zero;
	}
	
	public float getDistanceSquared(Vector2D target)
	{
		float dist_x = x - target.x;
		float dist_y = y - target.y;
		return dist_x * dist_x + dist_y * dist_y;
	}
	
	public float getDistance(Vector2D target)
	{
		float dist_x = x - target.x;
		float dist_y = y - target.y;
		return (float)Math.sqrt(dist_x * dist_x + dist_y * dist_y);
	}
	
	public void add(Vector2D offset)
	{
		x += offset.x;
		y += offset.y;
	}
	
	public void substract(Vector2D offset)
	{
		x -= offset.x;
		y -= offset.y;
	}
	
	public void add_scaled(Vector2D offset, float scale)
	{
		x += offset.x * scale;
		y += offset.y * scale;
	}
	
	public void scale(float scale)
	{
		x *= scale;
		y *= scale;
	}
	
	public void normalize()
	{
		// Requires a non-zero length; (0,0) gives NaN components.
		scale(1.0f / length());
	}
	
	public float length()
	{
		return (float)Math.sqrt(x * x + y * y);
	}
	
	public void setLength(float new_length)
	{
		scale(new_length / length());
	}

	/**
	 * blend_factor 0 keeps this vector, 1 gives target, 0.5 the midpoint.
	 */
	public void interpolate_linear(Vector2D target, float blend_factor)
	{
		float inv = ((1.0f - blend_factor));
		x = x * inv + target.x * blend_factor;
		y = y * inv + target.y * blend_factor;
	}

	/**
	 * Assumes a unit vector: acos(y) gives 0 to 180°, and x < 0 mirrors it to 180 to 360°, so
	 * (-1,0) gives 270°.
	 */
	public float getVectorAsRotationAngleDegree_unNormalized()
	{
		// todo: use arctan2 instead
		float angle = (float)(Math.acos(y) / Math.PI * 180.0f);
		if (x < 0.0f)
			angle = 360.0f - angle;
		return angle;
	}
	
	public float getVectorAsRotationAngleDegree()
	{
		// first normalize the vector
		float normalized_y = y / length();
		
		// todo: use arctan2 instead
		float angle = (float)(Math.acos(normalized_y) / Math.PI * 180.0f);
		// Same mapping as the unnormalized version after dividing y by the length, so (0,-5) gives
		// 180°.
		if (x < 0.0f)
			angle = 360.0f - angle;
		return angle;
	}

	/**
	 * Returns the unwrapped angle, which can exceed 360 or drop below 0; sin and cos accept any
	 * range.
	 */
	public float rotateByAngleDegrees_keepLength(float angle_change__degrees)
	{
		float len = length();
		float new_angle = getVectorAsRotationAngleDegree() + angle_change__degrees;
		setVectorFromAngleDegrees(new_angle);
		scale(len);
		return new_angle;
	}
}
