/*
 * Checks the loading of binary PLY point files into a points mesh. The mesh reads a file from test
 * assets and fills a vertex buffer with three floats per point and a colour buffer with four
 * floats per point. draw then issues a single GL_POINTS draw over all the points. Files that are
 * not in binary big-endian format are refused with an exception that names the expected format
 * line and the one found.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointsMeshTest {

	@Test
	public void aPlyFilesPointsAndColoursAreDrawn() throws Exception {
		PointsMesh mesh = new PointsMesh();
		// The loader takes a Context that serves the asset, together with the file name.
		mesh.loadBucketeerFile_PLY(Kit.withTestAssets("three_points.ply"), "three_points.ply");

		float[] points = new float[9];
		mesh.vertexBuffer.get(points);
		// The exact comparison, with tolerance 0, shows that the big-endian floats come through
		// without any loss.
		assertArrayEquals(new float[] { 1, 2, 3, -1.5f, 0.25f, 8, 0, -4, 0.5f }, points, 0);
		float[] colours = new float[12];
		mesh.colorBuffer.get(colours);
		// Colour bytes are scaled by 1/255, so a stored 128 becomes 128 / 255 and 10, 20, 30
		// become their own fractions. Alpha is 1 for every point.
		assertArrayEquals(new float[] { 1, 0, 0, 1, 0, 128 / 255f, 1, 1, 10 / 255f, 20 / 255f, 30 / 255f, 1 }, colours, 1e-6f);

		Kit.RecordingGL recorder = new Kit.RecordingGL();
		// draw returns the number of points drawn, and it draws them from index 0 in one call.
		assertEquals(3, mesh.draw(recorder.gl, false));
		assertArrayEquals(new Object[] { GL10.GL_POINTS, 0, 3 }, recorder.calls("glDrawArrays").get(0));
	}

	@Test
	public void thePointsStartRightAfterAHeaderOfAnyLength() throws Exception {
		PointsMesh mesh = new PointsMesh();
		// hand_made.ply: three_points.ply with a shorter comment line
		mesh.loadBucketeerFile_PLY(Kit.withTestAssets("hand_made.ply"), "hand_made.ply");
		float[] points = new float[9];
		mesh.vertexBuffer.get(points);
		// The same coordinates as in three_points.ply prove that the data offset follows the end
		// of the header and is not fixed.
		assertArrayEquals(new float[] { 1, 2, 3, -1.5f, 0.25f, 8, 0, -4, 0.5f }, points, 0);
	}

	@Test
	public void onlyBinaryBigEndianPlyFilesAreRead() throws Exception {
		try {
			new PointsMesh().loadBucketeerFile_PLY(Kit.withTestAssets("ascii.ply"), "ascii.ply");
			fail("a text PLY file was read");
		} catch (Exception e) {
			// There is no space after "got:", so the check uses endsWith on the exact text.
			assertTrue(e.getMessage(), e.getMessage().endsWith("expecting: format binary_big_endian 1.0, but got:format ascii 1.0"));
		}
	}
}
