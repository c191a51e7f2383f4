/*
 * Checks the voxel-model classes, which turn CubeKingdom .cko files into point clouds. The manager
 * loads every asset it is given once and finds a model by a name matched without case. It returns
 * vertices translated, rotated and scaled, interleaved with colours, or as a colour buffer.
 * Drawing on the model can show one more point per call or all points at once. A model with too
 * few voxels keeps no vertex buffer and logs an error, while the other models load as usual.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VoxelModelsTest {

	@Test
	public void theManagerLoadsAModelOnceTranslatesItAndItsPointsAppearOneByOne() throws Exception {
		SproxelManager manager = new SproxelManager(Kit.LOG, Kit.withTestAssets("sproxel/tower.cko"));
		// tower.cko: voxels (x z y) 0 0 0 blue, 1 0 0 half-transparent red, 0 3 2 green; normalised by 10
		Sproxel tower = manager.findSproxel("tower.cko");
		// A name with different case returns the same cached instance, so the model is not loaded
		// again.
		assertSame(tower, manager.findSproxel("TOWER.cko"));
		// The largest z among the voxels is 3, and normalising by 10 gives 0.3.
		assertEquals(0.3f, tower.m_Zmax, 1e-6f);

		float[] moved = manager.getSproxelVertices_Translated("tower.cko", 10, 20, 30, SproxelInfo.ROTATE_NONE, 2, 2, 1);
		// Three voxels give 9 floats, x, y, z for each voxel.
		assertArrayEquals(new float[] { 9.1f, 19.1f, 30, 9.3f, 19.1f, 30, 9.1f, 19.5f, 30.3f }, moved, 1e-5f);
		float[] turned = manager.getSproxelVertices_TranslatedInterleavedArray("tower.cko", 0, 0, 0, SproxelInfo.ROTATE_EAST, 1, 1, 1);
		// The interleaved array holds 7 floats per voxel, x, y, z then RGBA, so floats 7 to 13 are
		// the second voxel: red, with 128 / 255 alpha for half transparency.
		assertArrayEquals(new float[] { -0.45f, -0.35f, 0, 1, 0, 0, 128 / 255f }, java.util.Arrays.copyOfRange(turned, 7, 14), 1e-5f);
		// The colour buffer holds 4 floats per voxel, so index 2 is the blue of the first voxel.
		assertEquals(1.0f, manager.getSproxelColors("tower.cko").get(2), 0); // the first voxel is blue

		Kit.RecordingGL recorder = new Kit.RecordingGL();
		// With true, each call draws one more point than the call before, starting at 0.
		assertEquals(0, tower.draw(recorder.gl, true));
		assertEquals(1, tower.draw(recorder.gl, true));
		// Passing -1 draws every voxel at once.
		assertEquals(3, tower.draw(recorder.gl, -1));
		assertArrayEquals(new Object[] { GL10.GL_POINTS, 0, 3 }, recorder.calls("glDrawArrays").get(2));
		Kit.assertNoErrorLogged();
	}

	@Test
	public void aCutModelIsReportedWithoutSpoilingTheCacheAndModelsArePlacedIntoTheWorld() throws Exception {
		Context assets = Kit.withTestAssets("sproxel/tower.cko", "sproxel/cut.cko");
		SproxelManager manager = new SproxelManager(Kit.LOG, assets);
		// The cut model is still listed under its name but has no vertex buffer.
		assertNull(manager.findSproxel("cut.cko").vertexBuffer); // 1 of 3 voxels
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Error reading CubeKingdom file: cut.cko")));
		// A capacity of 9 floats / 3 gives the tower's 3 voxels, loaded in full even though the
		// cut file failed before it.
		assertEquals(3, manager.findSproxel("tower.cko").vertexBuffer.capacity() / 3);

		Sproxel placed = new Sproxel(); // as GameView places its logo: y and z swapped, then scaled and moved
		// The world coordinates must be set before the load, because they are applied while the
		// vertices are built.
		placed.preLoad_setWorldCoordinates(2, 2, 2, 1, 0, 0);
		placed.loadCubeKingdomFile(assets, "tower.cko", true, 1.0f);
		float[] third = new float[3];
		// Position 6 is where the third voxel's x begins.
		placed.vertexBuffer.position(6);
		placed.vertexBuffer.get(third);
		assertArrayEquals(new float[] { 0.1f, 0.6f, -0.5f }, third, 1e-5f);
	}
}
