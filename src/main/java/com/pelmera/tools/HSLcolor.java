/*
 * A mutable hue/saturation/lightness colour with clamping setters and random hue shifting. Hue is
 * in degrees, and saturation and lightness run from 0 to 1. convertToRGB turns it into a
 * ColorFloats red/green/blue value.
 */
package com.pelmera.tools;

public class HSLcolor
{

public float h = 320; 
public float s = 1.0f;
public float l = 0.5f;

public HSLcolor()
{
}

public HSLcolor(float _h, float _s, float _l)
{
	h = _h;
	s = _s;
	l = _l;
}

public HSLcolor(HSLcolor copy_constructor)
{
	h = copy_constructor.h;
	s = copy_constructor.s;
	l = copy_constructor.l;
}


public void setHue(float hue)
{
	h = Tools.clamp(hue, 0.0f, 360.0f);
}
public void setSaturation(float sat)
{
	s = Tools.clamp(sat, 0.0f, 1.0f);
}
public void setBrightness(float luminance)
{
	l = Tools.clamp(luminance, 0.0f, 1.0f);
}

public void shiftHueByRandom(float min_offset, float max_offset)
{
	// The shifted hue is passed through Tools.array_modulo_float with a period of 360.
	h = Tools.array_modulo_float(h + Tools.random(min_offset, max_offset), 360.0f);
}

public ColorFloats convertToRGB()
{
	ColorFloats convertedColor = new ColorFloats();

	float sat_temp_r, sat_temp_g, sat_temp_b;

	// limit hue to [0, 360] interval
	while (h < 0.0)
		h += 360.0f;
	while (h > 360.0f)
		h -= 360;

	// Each channel gets a triangular weight around its primary hue. For example, h=60 gives r=1,
	// g=1, b=0.
	if (h < 120.0f)
	{
		sat_temp_r = (120.0f - h)/60.0f;
		sat_temp_g = h/60.0f;
		sat_temp_b = 0.0f;
	}
	else if (h < 240.0f)
	{
		sat_temp_r = 0.0f;
		sat_temp_g = (240.0f - h)/60.0f;
		sat_temp_b = (h - 120.0f)/60.0f;
	}
	else		// h<=360.0f
	{
		sat_temp_r = (h - 240.0f)/60.0f;
		sat_temp_g = 0.0f;
		sat_temp_b = (360.0f - h)/60.0f;
	}
		
	// Clamp to [0,1] interval.
	// (Due to float-point representation errors, sat_temp_r might be slightly larger than 1.0f at this moment.)
	if (sat_temp_r > 1.0f)
		sat_temp_r = 1.0f;
	if (sat_temp_g > 1.0f)
		sat_temp_g = 1.0f;
	if (sat_temp_b > 1.0f)
		sat_temp_b = 1.0f;

	// Saturation blends each weight toward 1. s=0 makes every channel 1 (grey), and s=1 gives
	// twice the weight.
	sat_temp_r = 2.0f * s * sat_temp_r + (1.0f - s);
	sat_temp_g = 2.0f * s * sat_temp_g + (1.0f - s);
	sat_temp_b = 2.0f * s * sat_temp_b + (1.0f - s);

	// Below half lightness the colour scales toward black. Otherwise it mixes toward white. For
	// example, h=0, s=1, l=0.5 gives red 1, green 0, blue 0.
	if (l < 0.5)
	{
		convertedColor.red = l * sat_temp_r;
		convertedColor.green = l * sat_temp_g;
		convertedColor.blue = l * sat_temp_b;
	}
	else
	{
		convertedColor.red = (1.0f - l) * sat_temp_r + l * 2.0f - 1.0f;
		convertedColor.green = (1.0f - l) * sat_temp_g + l * 2.0f - 1.0f;
		convertedColor.blue = (1.0f - l) * sat_temp_b + l * 2.0f - 1.0f;
	}

	return convertedColor;
}


} // end class
