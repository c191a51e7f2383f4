/*
 * Checks HSLcolor.convertToRGB around the hue wheel at full saturation: hues below 0 and above 360
 * wrap, so -120 gives blue and 480 gives green. Lightness below and above one half darkens or
 * pales red, and zero saturation gives grey. setHue limits 400 to 360.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HSLcolorTest {

	private static void assertColor(float red, float green, float blue, HSLcolor hsl) {
		ColorFloats color = hsl.convertToRGB();
		assertEquals(red, color.red, 1e-5f);
		assertEquals(green, color.green, 1e-5f);
		assertEquals(blue, color.blue, 1e-5f);
	}

	@Test
	public void hslColoursConvertToRgbAroundTheWheel() {
		assertColor(1, 0, 0, new HSLcolor(0, 1, 0.5f));
		assertColor(1, 1, 0, new HSLcolor(60, 1, 0.5f));
		assertColor(0, 1, 1, new HSLcolor(180, 1, 0.5f));
		assertColor(1, 0, 1, new HSLcolor(300, 1, 0.5f));
		assertColor(0, 0, 1, new HSLcolor(-120, 1, 0.5f));
		assertColor(0, 1, 0, new HSLcolor(480, 1, 0.5f));
		assertColor(0.5f, 0, 0, new HSLcolor(0, 1, 0.25f));
		assertColor(1, 0.5f, 0.5f, new HSLcolor(0, 1, 0.75f));
		assertColor(0.3f, 0.3f, 0.3f, new HSLcolor(200, 0, 0.3f));
		HSLcolor hue = new HSLcolor();
		hue.setHue(400);
		assertEquals(360, hue.h, 0f);
		// With both bounds at 30 the shift is exactly 30, and 360 + 30 wraps to 30.
		hue.shiftHueByRandom(30, 30);
		assertEquals(30, hue.h, 1e-4f);
	}
}
