/*
 * Mutable three-float point whose operations all change this instance in place; constructors and
 * set copy components from another Coords or a Vector3D.
 */
package com.pelmera.tools;

public class Coords
{
	public float x, y, z;

	public Coords() {
	}

	public Coords(float _x, float _y, float _z) {
		x = _x;
		y = _y;
		z = _z;
	}

	public Coords(Vector3D to_be_converted) {
		this.x = to_be_converted.x;
		this.y = to_be_converted.y;
		this.z = to_be_converted.z;
	}

	public Coords(Coords partner_to_copy_from) {
		this.x = partner_to_copy_from.x;
		this.y = partner_to_copy_from.y;
		this.z = partner_to_copy_from.z;
	}

	public void set(float _x, float _y, float _z) {
		x = _x;
		y = _y;
		z = _z;
	}

	public void set(Coords copy_from_here)
	{
		x = copy_from_here.x;
		y = copy_from_here.y;
		z = copy_from_here.z;
	}

	public void scale(float factor) {
		x *= factor;
		y *= factor;
		z *= factor;
	}

	public void add(Coords partner) {
		x += partner.x;
		y += partner.y;
		z += partner.z;
	}

	/**
	 * Linear interpolation toward partner: amount 0 keeps this value and 1 copies partner, e.g.
	 * x=0, partner.x=10 and amount 0.25 give 2.5.
	 */
	public void blend(Coords partner, float amount) {
		float invamount = 1 - amount;
		x = x * invamount + partner.x * amount;
		y = y * invamount + partner.y * amount;
		z = z * invamount + partner.z * amount;
	}
}
