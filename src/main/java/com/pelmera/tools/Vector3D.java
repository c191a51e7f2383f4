/*
 * Mutable 3D float vector whose methods mostly change this instance in place; calculate_offset is
 * the only method that returns a new vector. Products and blends combine it with other vectors,
 * and interpolate_catmullrom treats it as the third of four control points.
 */
package com.pelmera.tools;

public class Vector3D
{
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;
	
	public Vector3D()
	{
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
	}
	
	public Vector3D(float _x, float _y, float _z)
	{
		x = _x;
		y = _y;
		z = _z;
	}
	
	public Vector3D(Vector3D to_be_copied)
	{
		copyFrom(to_be_copied);
	}
	
	public void copyFrom(Vector3D to_be_copied)
	{
		x = to_be_copied.x;
		y = to_be_copied.y;
		z = to_be_copied.z;
	}
	
	@Override
	public String toString()
	{
		return new String("x:" + Tools.shortenFloatDigits_SLOW(x, 2) + ", y:" + Tools.shortenFloatDigits_SLOW(y, 2) + ", z:" + Tools.shortenFloatDigits_SLOW(z, 2));
	}
	
	public float getDistanceSquared(Vector3D target)
	{
		float dist_x = this.x - target.x;
		float dist_y = this.y - target.y;
		float dist_z = this.z - target.z;
		return dist_x * dist_x + dist_y * dist_y + dist_z * dist_z;   
	}
	
	public float getDistance(Vector3D target)
	{
		return (float)Math.sqrt(getDistanceSquared(target));
	}
	
	/**
	 * Returns this plus offset as a new vector, leaving both inputs unchanged.
	 */
	public Vector3D calculate_offset(Vector3D offset)
	{
		return new Vector3D(offset.x + this.x, offset.y + this.y, offset.z + this.z); 
	}
	
	public void add(Vector3D offset)
	{
		x += offset.x;
		y += offset.y;
		z += offset.z;
	}
	
	public void substract(Vector3D offset)
	{
		x -= offset.x;
		y -= offset.y;
		z -= offset.z;
	}
	
	public void addScaled(Vector3D offset, float offset_scale)
	{
		x += offset.x * offset_scale;
		y += offset.y * offset_scale;
		z += offset.z * offset_scale;
	}
	
	public void scale(float scale)
	{
		x *= scale;
		y *= scale;
		z *= scale;
	}
	
	public void normalize()
	{
		// Requires a non-zero length; a zero vector gives NaN components.
		scale(1.0f / length());
	}

	public float length()
	{
		return (float)Math.sqrt(x*x + y*y + z*z);
	}
	
	/**
	 * Skips the square root, which is enough for comparing lengths.
	 */
	public float squaredLength()
	{
		return x*x + y*y + z*z;
	}

	public float dotProduct(Vector3D partner)
	{
		return x * partner.x + y * partner.y + z * partner.z;
	}
	
	/**
	 * Stores v1 × v2 in this vector; the x axis crossed with the y axis gives (0,0,1).
	 */
	public void crossProduct(Vector3D v1, Vector3D v2)
	{
		this.x = v1.y * v2.z - v1.z * v2.y; 
		this.y = v1.z * v2.x - v1.x * v2.z; 
		this.z = v1.x * v2.y - v1.y * v2.x;
	}
	
	public void interpolate_linear(Vector3D target, float blend_factor)
	{
		// 0 keeps this vector, 1 gives target.
		float inv = ((1.0f - blend_factor));
		x = x * inv + target.x * blend_factor;
		y = y * inv + target.y * blend_factor;
		z = z * inv + target.z * blend_factor;
	}
	
	/**
	 * Blends four points with uniform cubic spline basis weights; the result is stored in this vector.
	 */
	public void interpolate_catmullrom(Vector3D prePrevious, Vector3D previous, Vector3D target, float blend_factor)
	{
		// Compute the spline basis terms
		float prePreviousBasis = (((-blend_factor + 3.0f) * blend_factor - 3.0f) * blend_factor + 1.0f) / 6.0f;
		// The four weights sum to 1 for any blend_factor: at 0 they are 1/6, 4/6, 1/6, 0, and at 1
		// they are 0, 1/6, 4/6, 1/6.
		float previousBasis = ((3.0f * blend_factor - 6.0f) * blend_factor * blend_factor + 4.0f) / 6.0f;
		float thisBasis = (((-3.0f * blend_factor + 3.0f) * blend_factor + 3.0f) * blend_factor + 1.0f) / 6.0f;
		float targetBasis = blend_factor * blend_factor * blend_factor / 6.0f;
		
		// Interpolate
		float resultx = prePreviousBasis * prePrevious.x;
		float resulty = prePreviousBasis * prePrevious.y;
		float resultz = prePreviousBasis * prePrevious.z;
		
		resultx += previous.x * previousBasis;
		resulty += previous.y * previousBasis;
		resultz += previous.z * previousBasis;
		
		// This vector's old value is read here, before being overwritten, because it is itself one
		// of the four inputs.
		resultx += x * thisBasis;
		resulty += y * thisBasis;
		resultz += z * thisBasis;
		
		resultx += target.x * targetBasis;
		resulty += target.y * targetBasis;
		resultz += target.z * targetBasis;
		
		// The curve does not pass through the points: at blend_factor 0 the result is (prePrevious
		// + 4·previous + this) / 6.
		x = resultx;
		y = resulty;
		z = resultz;
	}
}
