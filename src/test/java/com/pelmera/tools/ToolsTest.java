/*
 * Checks the static helpers in Tools. They cover highscore compression into a URL-safe string,
 * word wrapping, inclusive random integers, modulo wrapping of integers and angles, blending along
 * the shorter way round the circle, time formatting, rotation and mirroring of square-array
 * coordinates, and ray-box hit tests. Each test calls the helpers directly on fixed inputs and
 * compares the results with values worked out by hand.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.zip.Inflater;

import org.junit.Test;

public class ToolsTest {

	@Test
	public void compressedHighscoresAreUrlSafeAndDecodeToTheInput() throws Exception {
		String scores = "v1;pid=ab12;health=0;coins=125;rares=3;crosses=2;steps=311;class=Thief;";
		String sent = Tools.compressHighscores(scores);
		// Only the URL-safe Base64 alphabet is allowed, with no padding.
		assertTrue(sent, sent.matches("[A-Za-z0-9_-]+"));

		// The '=' padding is restored to a multiple of 4. A length of 22 leaves 2, so "==" is
		// added. A length of 23 adds "=". A multiple of 4 adds nothing. Valid unpadded Base64
		// never leaves a remainder of 1.
		String padded = sent + "==".substring(0, (4 - sent.length() % 4) % 4);
		byte[] deflated = Base64.getUrlDecoder().decode(padded);
		// A default Inflater expects a zlib header, so the data must be zlib-wrapped deflate.
		Inflater inflater = new Inflater();
		inflater.setInput(deflated);
		byte[] out = new byte[scores.length() * 2];
		int size = inflater.inflate(out);
		// finished() confirms that the whole stream was inflated into a buffer twice the input's
		// size.
		assertTrue(inflater.finished());
		assertEquals(scores, new String(out, 0, size));
	}

	@Test
	public void textIsWrappedAtTheLastSpaceAndAtTildeOrNewline() {
		assertEquals("short", Tools.splitStringIntoLines("short", 10));
		// With a limit of 10, each line breaks at the last space that fits: "the quick" is 9
		// characters, and adding " brown" would pass 10.
		assertEquals("the quick\nbrown fox\nover the\nlazy dog", Tools.splitStringIntoLines("the quick brown fox over the lazy dog", 10));
		// A tilde forces a break in the same way as a newline.
		assertEquals("line one\nline two\nline three", Tools.splitStringIntoLines("line one~line two\nline three", 10));
		// Two tildes in a row leave an empty line between them.
		assertEquals("a\n\nb", Tools.splitStringIntoLines("a~~b", 10));
	}

	@Test
	public void randomIntIncludesBothBoundsAndReversedBoundsGiveMax() {
		boolean[] seen = new boolean[3];
		// Drawing 200 times from 3 to 5 should reach all three values, so both bounds must be
		// included.
		for (int i = 0; i < 200; i++)
			seen[Tools.randomInt(3, 5) - 3] = true;
		assertTrue(seen[0] && seen[1] && seen[2]);
		// With the bounds reversed, the second argument, 3, is returned.
		assertEquals(3, Tools.randomInt(5, 3));
	}

	@Test
	public void wrappingHelpersBringValuesBackIntoRange() {
		// -3 + 5 = 2. For -13, Java's % gives -3, and adding 5 gives 2.
		assertEquals(2, Tools.array_modulo(-3, 5));
		assertEquals(2, Tools.positive_modulo(-13, 5));
		assertEquals(330f, Tools.array_modulo_float(-30f, 360f), 0f);
		// 370 wraps down by 360 to 10, and -10 wraps up to 350.
		assertEquals(10f, Tools.clamp_modulo(370f, 0f, 360f), 0f);
		assertEquals(350f, Tools.clamp_modulo(-10f, 0f, 360f), 0f);
		// blending takes the short way round: 350 to 10 passes 0, not 180
		assertEquals(0f, Tools.blendDegreeRotations(350f, 10f, 0.5f), 1e-4f);
		// Blending in the other direction gives 360 instead of 0, so the result is not wrapped
		// back below 360.
		assertEquals(360f, Tools.blendDegreeRotations(10f, 350f, 0.5f), 1e-4f);
	}

	@Test
	public void secondsReadAsHoursMinutesAndSeconds() {
		assertEquals("1:02:05", Tools.secondsToTimeString(3725, false));
		assertEquals("1:00:00", Tools.secondsToTimeString(3600, false));
		assertEquals("1:05", Tools.secondsToTimeString(65, false));
		assertEquals("5", Tools.secondsToTimeString(5, false));
		assertEquals("0:05", Tools.secondsToTimeString(5, true));
	}

	@Test
	public void arrayCoordinatesTurnClockwiseAndRaysHitOnlyBoxesAhead() {
		String turned = "";
		for (int steps = 0; steps < 4; steps++) {
			// One clockwise step in a 4 × 4 array maps (x, y) to (3 - y, x): (1,0) becomes (3,1),
			// then (2,3), then (0,2).
			Vector2Dint cell = Tools.getRotatedCoordinatesForSquareSizedArray(new Vector2Dint(1, 0), steps, false, false, 4, 4);
			turned += "(" + cell.x + "," + cell.y + ")";
		}
		assertEquals("(1,0)(3,1)(2,3)(0,2)", turned);
		Vector2Dint mirrored = Tools.getRotatedCoordinatesForSquareSizedArray(new Vector2Dint(1, 0), 0, true, false, 4, 4);
		// Mirroring flips x to 3 - 1 = 2.
		assertEquals(2, mirrored.x);

		// The arguments are the ray's origin, its direction, and the box's minimum and maximum
		// corners. Here the ray runs along +z from z = -5 through the unit box.
		assertTrue(Tools.doesRayHitAABB(0, 0, -5, 0, 0, 1, 0, 0, 0, 1, 1, 1));
		// A diagonal ray from (-5,-5,-5) enters the box at its minimum corner.
		assertTrue(Tools.doesRayHitAABB(-5, -5, -5, 1, 1, 1, 0, 0, 0, 1, 1, 1));
		assertFalse(Tools.doesRayHitAABB(0, 0, 5, 0, 0, 1, 0, 0, 0, 1, 1, 1)); // pointing away
		assertFalse(Tools.doesRayHitAABB(0, 3, -5, 0, 0, 1, 0, 0, 0, 1, 1, 1)); // passing above
		assertFalse(Tools.doesRayHitAABB(-5, 0, -5, 1, 0, 0.2f, 0, 0, 0, 1, 1, 1)); // passing beside
	}
}
