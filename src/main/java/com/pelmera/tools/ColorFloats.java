/*
 * RGBA color with float channels that are meant to lie in 0..1. The component constructors clamp
 * every value they receive, but the copy constructor, copyFrom, multiply_rgb and brighten do not
 * clamp. Blending is linear interpolation of all four channels.
 */
package com.pelmera.tools;

public class ColorFloats
{
	public float red   = 1.0f;
	public float green = 1.0f;
	public float blue  = 1.0f;
	public float alpha = 1.0f;

	
	public ColorFloats()
	{
		this.red    = 1.0f;
		this.green  = 1.0f;
		this.blue   = 1.0f;
		this.alpha  = 1.0f;
	}
	/**
	 * Alpha defaults to 1, fully opaque.
	 */
	public ColorFloats(float _red,float _green,float _blue)
	{
		red =  min0max1(_red);
		green =min0max1(_green);
		blue =  min0max1(_blue);
		alpha =1.0f;
	}
	public ColorFloats(float _red,float _green,float _blue, float _alpha)
	{
		red =  min0max1(_red);
		green =min0max1(_green);
		blue =  min0max1(_blue);
		alpha=  min0max1(_alpha);
	}
	public ColorFloats(ColorFloats to_copy)
	{
		red  = to_copy.red;
		green= to_copy.green;
		blue = to_copy.blue;
		alpha= to_copy.alpha;
	}
	
	public void copyFrom(ColorFloats to_copy)
	{
		red  = to_copy.red;
		green= to_copy.green;
		blue = to_copy.blue;
		alpha= to_copy.alpha;
	}

	/**
	 * Copies source first so that source and dest are left unchanged; for example, source red 0,
	 * dest red 1 and blend 0.25 give red 0.25.
	 */
	public void blendResult(ColorFloats source, ColorFloats dest, float blend_to_dest)
	{
		red = source.red;
		green = source.green;
		blue = source.blue;
		alpha = source.alpha;
		blendSelfTowards(dest,blend_to_dest);
	}
	
	public void blendSelfTowards(ColorFloats partner, float blend_to_partner)
	{
		// Clamping the factor prevents extrapolation: a factor of 1.5 acts as 1 and yields the
		// partner's color exactly.
		blend_to_partner = min0max1( blend_to_partner );
		float anti_blend = 1 - blend_to_partner;
		red   = red   * anti_blend + partner.red   * blend_to_partner;
		green = green * anti_blend + partner.green * blend_to_partner;
		blue  = blue  * anti_blend + partner.blue  * blend_to_partner;
		alpha = alpha * anti_blend + partner.alpha * blend_to_partner;
	}
	
	public float min0max1(float input)
	{
		if(input>1.0f) return 1.0f;
		  else if(input<0.0f) return 0.0f;
		  else return input;
	}
	
	/**
	 * Alpha is left as is and nothing is clamped, so a factor of 2 on red 0.8 gives 1.6.
	 */
	public void multiply_rgb(float factor)
	{
		red *= factor;
		green *= factor;
		blue *= factor;
	}
	
	/**
	 * Uses exact float equality; all four nested checks must pass to reach the return true.
	 */
	public boolean identical_color_parts(ColorFloats compare_partner)
	{
		if (red == compare_partner.red)
		if (green == compare_partner.green)
		if (blue == compare_partner.blue)
		if (alpha == compare_partner.alpha)
			return true;
		
		return false;
	}
	
	/**
	 * Moves each RGB channel the given fraction of its remaining distance to 1; red 0.5 with 0.5
	 * becomes 0.75. Returns this so calls can be chained.
	 */
	public ColorFloats brighten(float percentage_towards_white_to_add)
	{
		red   += (1.0f - red)   * percentage_towards_white_to_add;
		green += (1.0f - green) * percentage_towards_white_to_add;
		blue  += (1.0f - blue)  * percentage_towards_white_to_add;
		
		return this;
	}
	
}
