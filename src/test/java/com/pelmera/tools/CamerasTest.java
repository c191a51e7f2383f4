/*
 * Checks both camera classes through Kit.RecordingGL, which keeps a copy of every GL call's
 * arguments. The orthographic camera must ease from its first screen to a target screen over
 * several frames and load a matching orthographic projection. The perspective camera must load a
 * frustum and then leave its view matrix on the modelview stack. Every assertion reads recorded
 * matrices back, so it relies on the recorder copying buffers at call time.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

	/**
	 * Returns one argument of the most recent recorded call of a method; an empty list throws, so
	 * only use it after that method has been called.
	 */
	private static Object last(List<Object[]> calls, int argument) {
		return calls.get(calls.size() - 1)[argument];
	}

	@Test
	public void theOrthoCameraEasesToTheNextScreenAndProjectsWhatItShows() {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		CameraOrtho camera = new CameraOrtho();
		// Each screen is 8 units wide and 14.2 units high.
		camera.setOrthoCamera_ScreenSize(8, 14.2f);
		camera.setOrthoCamera_initialPos(0, 0, 0, 0);
		camera.onSurfaceChanged(recorder.gl, 720, 1280);
		assertEquals(1, recorder.calls("glMultMatrixf").size());

		camera.setOrthoCamera_TargetScreen(1, 0); // screens lie 9 units apart
		CameraOrtho.CameraOrthoExtends shown = null;
		int frames = 0;
		// The 100-frame cap makes a camera that never arrives fail instead of hang.
		while (!camera.isOrthoCamera_OnScreen(1, 0) && frames++ < 100)
			shown = camera.setupProjectionMatrix_ViaOrthoCamera_UpdatingCamera(recorder.gl);
		// More than 10 frames means the camera eased towards the target rather than jumping there.
		assertTrue(frames > 10);
		// Screen 1 spans x 5..13, an 8-unit width centred 9 units along; y is centred on 0, so its
		// minimum is -14.2 / 2 = -7.1.
		assertEquals(5, shown.orthoCameraMinX, 0);
		assertEquals(13, shown.orthoCameraMaxX, 0);
		assertEquals(-7.1f, shown.orthoCameraMinY, 1e-5f);
		float[] projection = (float[]) last(recorder.calls("glMultMatrixf"), 0);
		// An orthographic matrix holds 2 / (max - min) = 2 / 8 = 0.25 here, and -(max + min) /
		// (max - min) = -18 / 8 = -2.25 at index 12.
		assertEquals(0.25f, projection[0], 1e-6f);
		assertEquals(-2.25f, projection[12], 1e-6f);
		assertEquals(2 / 14.2f, projection[5], 1e-6f);
		assertEquals(-2 / 56.8f, projection[10], 1e-6f);
		assertEquals(GL10.GL_MODELVIEW, last(recorder.calls("glMatrixMode"), 0));

		// Once the camera has arrived, a further update still returns the extents but loads no new
		// projection.
		int projections = recorder.calls("glMultMatrixf").size();
		assertFalse(camera.setupProjectionMatrix_ViaOrthoCamera_UpdatingCamera(recorder.gl) == null);
		assertEquals(projections, recorder.calls("glMultMatrixf").size()); // standing still: nothing to set
	}

	@Test
	public void thePerspectiveCameraSetsItsFrustumAndLeavesTheViewInTheModelview() {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		CameraPerspective camera = new CameraPerspective();
		camera.setupViewPort(1280, 720);
		camera.setNearFar(0.01f, 50);
		camera.setFov(90);
		camera.setCamera(0, 0.5f, 0, 0, 0.5f, -1);
		camera.setupProjectionMatrix_ViaPerspectiveCamera(recorder.gl);

		Object[] frustum = recorder.calls("glFrustumf").get(0);
		float[] planes = new float[6];
		for (int i = 0; i < 6; i++)
			planes[i] = (Float) frustum[i];
		// With a 90 degree field of view the top plane equals near (0.01), and left and right
		// scale it by the 1280 / 720 aspect, so the angle applies vertically.
		assertArrayEquals(new float[] { -0.01f * 1280 / 720, 0.01f * 1280 / 720, -0.01f, 0.01f, 0.01f, 50 }, planes, 1e-6f);
		assertArrayEquals(new Object[] { GL10.GL_PROJECTION }, recorder.calls("glMatrixMode").get(0));
		assertEquals(GL10.GL_MODELVIEW, last(recorder.calls("glMatrixMode"), 0));
		float[] view = (float[]) last(recorder.calls("glMultMatrixf"), 0);
		// Looking along -z from height 0.5 leaves the rotation at identity and translates by -0.5
		// in y, in column-major order; only the first 16 values are compared.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, -0.5f, 0, 1 }, java.util.Arrays.copyOf(view, 16), 1e-6f);
	}
}
