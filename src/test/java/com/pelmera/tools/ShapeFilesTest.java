/*
 * Checks loading of .sha shape files into a filled triangle mesh and a separate line mesh of
 * outlines. A file can produce its own meshes, or it can append its triangles to an existing mesh
 * at an offset, and its outlines are offset the same way. A part that holds fewer triangles than
 * its header count is logged as an error while the triangles read are kept. Drawing uses indexed
 * glDrawElements with unsigned short indices, and the recording GL captures those calls.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShapeFilesTest {

	@Test
	public void aShapeFileBecomesAColouredMeshAndOutlines() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		ShapeMeshLoader badge = new ShapeMeshLoader();
		// badge.sha: scale 0.5; part 0 two triangles, part 1 an 8-triangle circle; two outline lines
		badge.initMesh(Kit.LOG, Kit.abilities(recorder.standIn.gl), Kit.withTestAssets("shapes/badge.sha"), "shapes/badge.sha", 4.0f);

		BasicMesh body = badge.getStaticMesh();
		// There are 10 faces in all: the 2 triangles of part 0 plus the 8 triangles of the circle.
		assertEquals(10, body.getFacesCount());
		assertArrayEquals(new float[] { 0, 0, 0, 8, 0, 0, 0, 8, 0 }, Arrays.copyOf(body.getVerticesArray(), 9), 0);
		// the circle lies one unit back: its centre, then its first rim point straight above
		assertArrayEquals(new float[] { 4, 4, -1, 4, 6, -1 }, Arrays.copyOfRange(body.getVerticesArray(), 18, 24), 1e-5f);
		// There are four colour bytes per vertex. 0.05 × 255 = 12.75 and is stored as 12, and
		// vertex 6 is the first vertex of face 2.
		assertEquals((byte) 12, body.getColorsArray()[0]); // part 0 is dark grey (0.05)
		assertEquals((byte) 255, body.getColorsArray()[6 * 4]); // part 1 is white
		// The bounding box reaches z = -1 because the circle lies one unit back.
		assertEquals(-1, body.getBoundingBox().min.z, 0);

		BasicMesh outlines = badge.getOutlineMesh();
		// Two outline lines give four vertices, two per line.
		assertArrayEquals(new float[] { 0, 0, 0, 8, 0, 0, 8, 0, 0, 8, 8, 0 }, outlines.getVerticesArray(), 0);
		body.draw(recorder.gl);
		outlines.draw(recorder.gl);
		// 30 indices are 10 faces × 3 corners. The outline call's 4 indices are 2 lines × 2 ends.
		assertArrayEquals(new Object[] { GL10.GL_TRIANGLES, 30, GL10.GL_UNSIGNED_SHORT }, Arrays.copyOf(recorder.calls("glDrawElements").get(0), 3));
		assertArrayEquals(new Object[] { GL10.GL_LINES, 4, GL10.GL_UNSIGNED_SHORT }, Arrays.copyOf(recorder.calls("glDrawElements").get(1), 3));
		Kit.assertNoErrorLogged();
	}

	@Test
	public void aShapeIsAppendedAtItsOffsetAndAPartShortOfItsCountIsReported() throws Exception {
		PhoneAbilities abilities = Kit.abilities(new Kit.RecordingGL().standIn.gl);
		BasicMesh scene = new BasicMesh(Kit.LOG, abilities);
		// Room is reserved for 11 faces: the one added here plus the badge's 10, so the append
		// fills the mesh exactly.
		scene.setupArraysTriangleFaces(11);
		scene.addTriangleFace_colored(0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
		ShapeMeshLoader badge = new ShapeMeshLoader();
		// This overload appends to scene instead of building a new mesh, and it adds the Coords
		// offset to every vertex.
		badge.initMesh(Kit.LOG, abilities, Kit.withTestAssets("shapes/badge.sha"), "shapes/badge.sha", 4.0f, scene, new Coords(10, 0, 0));
		assertEquals(11, scene.getFacesCount());
		// Floats 9 to 17 are the badge's first triangle, placed after the scene's own face and
		// shifted 10 along x.
		assertArrayEquals(new float[] { 10, 0, 0, 18, 0, 0, 10, 8, 0 }, Arrays.copyOfRange(scene.getVerticesArray(), 9, 18), 0);
		// The outlines get the same +10 x offset as the triangles.
		assertArrayEquals(new float[] { 10, 0, 0, 18, 0, 0 }, Arrays.copyOf(badge.getOutlineMesh().getVerticesArray(), 6), 0);
		Kit.assertNoErrorLogged();

		ShapeMeshLoader shortOne = new ShapeMeshLoader();
		// short.sha: part 0 should hold 3 triangles but has 2
		shortOne.initMesh(Kit.LOG, abilities, Kit.withTestAssets("shapes/short.sha"), "shapes/short.sha", 1.0f);
		// Loading carries on after the error and keeps the 2 triangles it read.
		assertEquals(2, shortOne.getStaticMesh().getFacesCount());
		// The shortfall is reported through the error log with a throwable and is not thrown to
		// the caller.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.throwable.getMessage().startsWith("Current part has only 2")));
	}
}
