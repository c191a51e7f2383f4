/*
 * Checks the point-sprite cloud generators and their animated drawing. It creates clouds with a
 * box and with an attractor, then checks that every coordinate lies inside the box and that each
 * colour stays between the two given ones. The GL calls are captured by a recording GL, so the
 * tests can read the count that each drawAnimated call returns and the arguments of each
 * glDrawArrays call.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

public class PointSpritesCloudTest {

	/**
	 * The vertex buffer holds x, y, z floats one after another, so i % 3 chooses the axis bound
	 * that applies to float i. The loop runs to capacity rather than limit, so every float the
	 * buffer holds is checked.
	 */
	private static void assertInside(float[] low, float[] high, FloatBuffer points) {
		for (int i = 0; i < points.capacity(); i++)
			assertTrue(i + ": " + points.get(i), points.get(i) >= low[i % 3] && points.get(i) <= high[i % 3]);
	}

	@Test
	public void boxAndAttractorCloudsFillTheirBoxAndTheDrawnSpanGrows() {
		// colours between red and yellow
		PointSpritesCloud box = new PointSpritesCloud(400, new HSLcolor(0, 1, 0.5f), new HSLcolor(60, 1, 0.5f));
		// The second vector is a size added to the first corner, so the upper corner is (-1 + 2, 0
		// + 1, 2 + 0.5) = (1, 1, 2.5), as the next assertion expects.
		box.createBox(new Vector3D(-1, 0, 2), new Vector3D(2, 1, 0.5f));
		assertInside(new float[] { -1, 0, 2 }, new float[] { 1, 1, 2.5f }, box.vertexBuffer);
		for (int i = 0; i < 400; i++) {
			// Colours are stored as four floats per point, RGBA. Hues from 0 to 60 at full
			// saturation and lightness 0.5 keep red at 1 and blue at 0 while only green varies, so
			// these slots are the fixed ones.
			assertEquals(1.0f, box.colorBuffer.get(i * 4), 1e-6f);
			assertEquals(0.0f, box.colorBuffer.get(i * 4 + 2), 1e-6f);
			// Alpha must be exactly 1, so no tolerance is allowed here.
			assertEquals(1.0f, box.colorBuffer.get(i * 4 + 3), 0);
		}
		PointSpritesCloud attractor = new PointSpritesCloud(400, new HSLcolor(0, 1, 0.5f), new HSLcolor(60, 1, 0.5f));
		attractor.createPeterDeJongAttractor3D(new Vector3D(-1, 0, 2), new Vector3D(2, 1, 0.5f));
		assertInside(new float[] { -1, 0, 2 }, new float[] { 1, 1, 2.5f }, attractor.vertexBuffer);

		Kit.RecordingGL recorder = new Kit.RecordingGL();
		// 1% of the points more each frame, from a start one point further on
		assertEquals(3, attractor.drawAnimated(recorder.gl));
		// The second frame draws six points starting at index 1, so the span both grows and moves
		// forward between frames.
		assertEquals(6, attractor.drawAnimated(recorder.gl));
		assertArrayEquals(new Object[] { GL10.GL_POINTS, 1, 6 }, recorder.calls("glDrawArrays").get(1));
	}

	@Test
	public void theDrawnSpanShrinksAtTheCloudsEndAndStartsOverAtItsBeginning() {
		// Eight points are enough to see the span reach the end of the cloud within a few frames.
		PointSpritesCloud cloud = new PointSpritesCloud(8, new HSLcolor(), new HSLcolor());
		cloud.createBox(new Vector3D(), new Vector3D(1, 1, 1));
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		int[] counts = new int[9];
		// Nine frames cover one full pass of the span through the cloud and the first frame of the
		// next pass.
		for (int frame = 0; frame < 9; frame++)
			counts[frame] = cloud.drawAnimated(recorder.gl);
		// spans of a quarter (2 points), cut off by the last point
		assertArrayEquals(new int[] { 1, 2, 2, 2, 2, 2, 1, 0, 1 }, counts);
		// The ninth recorded draw starts again at index 0 with a single point, which shows the
		// wrap back to the beginning.
		assertArrayEquals(new Object[] { GL10.GL_POINTS, 0, 1 }, recorder.calls("glDrawArrays").get(8));
	}
}
