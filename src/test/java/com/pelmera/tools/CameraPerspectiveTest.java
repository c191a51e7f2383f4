package com.pelmera.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CameraPerspectiveTest {

	private static void assertVector(float x, float y, float z, Vector3D v) {
		assertEquals(x, v.x, 1e-5f);
		assertEquals(y, v.y, 1e-5f);
		assertEquals(z, v.z, 1e-5f);
	}

	@Test
	public void sideAndUpAreTheScreensRightAndUp() {
		CameraPerspective camera = new CameraPerspective();
		// looking along -z: screen right is +x
		camera.setCamera(2, 0.5f, 3, 2, 0.5f, 1);
		assertVector(1, 0, 0, camera.m_CameraCurrentSide);
		assertVector(0, 1, 0, camera.m_CameraCurrentUp);

		// looking along +x and down at 45 degrees: right is +z, up leans towards +x
		camera.setCamera(0, 1, 0, 1, 0, 0);
		assertVector(0, 0, 1, camera.m_CameraCurrentSide);
		float h = (float) Math.sqrt(0.5);
		assertVector(h, h, 0, camera.m_CameraCurrentUp);
		assertEquals(1.0f, camera.m_CameraCurrentUp.length(), 1e-5f);
	}
}
