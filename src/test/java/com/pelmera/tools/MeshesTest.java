/*
 * Checks the GL mesh classes against a recording GL that keeps every call with its arguments, so
 * tests can read back uploads and draws by name and order. Meshes are filled through add methods,
 * converted to buffers and drawn. The tests then decode the captured FloatBuffer and index data to
 * check layout, offsets and counts. Static, dynamic, line and batched meshes are covered, together
 * with capacity limits and partial copies.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshesTest {

	/**
	 * Copies the first count floats of a captured buffer argument. duplicate() gives an
	 * independent position, so the recorded buffer can be read again.
	 */
	private static float[] floats(Object buffer, int count) {
		float[] floats = new float[count];
		((FloatBuffer) buffer).duplicate().get(floats);
		return floats;
	}

	@Test
	public void aStaticMeshIsUploadedOnceIntoVbosAndADynamicOneDrawsFromClientArrays() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		PhoneAbilities abilities = Kit.abilities(recorder.gl);
		GuiMesh panel = new GuiMesh(Kit.LOG, abilities);
		panel.setupArraysQuadFaces(2);
		panel.addQuad(0, 2, 0.5f, 4, 0, 0, 0, 0.5f, 0.5f);
		panel.addColorForLastQuad(1, 0, 0, 1);
		panel.addQuad(4, 3, 0.5f, 6, 1, 0.5f, 0.5f, 1, 1);
		panel.addColorForLastQuad(0.5f);
		panel.convertArraysToBuffer();
		// The box spans both quads: x from 0 to 6, y from 0 (the first quad's lower y) to 3 (the
		// second quad's upper y), and z fixed at 0.5.
		assertArrayEquals(new float[] { 0, 0, 0.5f, 6, 3, 0.5f }, new float[] { panel.getBoundingBox().min.x, panel.getBoundingBox().min.y,
				panel.getBoundingBox().min.z, panel.getBoundingBox().max.x, panel.getBoundingBox().max.y, panel.getBoundingBox().max.z }, 0);

		// Two quads make four triangles; the second draw adds no upload.
		assertEquals(4, panel.draw(recorder.gl));
		panel.draw(recorder.gl);
		// one upload: 8 vertices of position, uv and packed colour (24 bytes each), 12 indices
		assertEquals(2, recorder.calls("glBufferData").size());
		Object[] vertices = recorder.calls("glBufferData").get(0);
		assertEquals(8 * 24, vertices[1]);
		assertArrayEquals(new float[] { 0, 2, 0.5f, 0, 0 }, floats(vertices[2], 5), 0);
		// Each vertex takes 6 float slots (3 position, 2 uv, 1 packed colour), so the second
		// vertex starts at index 6: x = 4 with y = 2, u = 0.5, v = 0.
		assertArrayEquals(new float[] { 4, 2, 0.5f, 0.5f, 0 }, Arrays.copyOfRange(floats(vertices[2], 11), 6, 11), 0);
		assertEquals(12 * 2, recorder.calls("glBufferData").get(1)[1]);
		// On the second draw the index offset is 0 into the bound index buffer instead of a client
		// array.
		assertArrayEquals(new Object[] { GL10.GL_TRIANGLES, 12, GL10.GL_UNSIGNED_SHORT, 0 }, recorder.calls("glDrawElements").get(1));
		// onResume makes the next draw upload vertex and index data again, bringing the upload
		// count to 4.
		panel.onResume();
		panel.draw(recorder.gl);
		assertEquals(4, recorder.calls("glBufferData").size());
		assertEquals(2, recorder.count("glGenBuffers"));

		GuiMesh dynamic = new GuiMesh(Kit.LOG, abilities);
		dynamic.setupArraysQuadFaces(4);
		// A dynamic mesh is reset, filled and converted for each update; here it holds one centred
		// quad in room for four.
		dynamic.resetMesh_ForNextDynamicUpdate();
		dynamic.addQuad_center(10, 10, 0, 2, 0, 0, 1, 1);
		dynamic.convertMesh_AfterDynamicUpdate();
		// Two triangles for the one quad filled, and still 4 glBufferData calls, because it draws
		// from client arrays.
		assertEquals(2, dynamic.draw(recorder.gl));
		assertEquals(4, recorder.calls("glBufferData").size());
		// The fourth glDrawElements overall: two panel draws before onResume and one after.
		Object[] drawn = recorder.calls("glDrawElements").get(3);
		assertEquals(6, drawn[1]);
		short[] indices = new short[6];
		((ShortBuffer) drawn[3]).get(indices);
		assertArrayEquals(new short[] { 0, 1, 2, 2, 1, 3 }, indices);
		Object[] positions = recorder.calls("glVertexPointer").get(3);
		// Centre (10, 10) with 2 spans 8 to 12, so the 2 is half the quad's width.
		assertArrayEquals(new float[] { 8, 8, 0, 12, 8, 0 }, floats(positions[3], 6), 0);

		// eight cells round a hole of 0.4 over 0..20: the texture is cut where the cells are
		GuiMesh ring = new GuiMesh(Kit.LOG, abilities);
		ring.setupArraysQuadFaces(8);
		ring.addQuad_center_8quadCircle(10, 10, 0, 10, 0.4f, 0, 0, 1, 1, 1, 1, 1, 1);
		float[] xyz = ring.getVerticesArray(), uv = ring.getUvCoordsArray();
		// For all 32 corners, uv equals position divided by 20, twice the half-size 10 passed
		// above.
		for (int v = 0; v < 8 * 4; v++)
			assertArrayEquals(new float[] { xyz[v * 3] / 20, xyz[v * 3 + 1] / 20 }, new float[] { uv[v * 2], uv[v * 2 + 1] }, 1e-6f);
	}

	@Test
	public void linesAndABatchOfGuiMeshesDrawInOneCallEach() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		PhoneAbilities abilities = Kit.abilities(recorder.gl);
		LineMesh outline = new LineMesh(Kit.LOG, abilities);
		outline.setupArraysLines(2);
		outline.addLine(new Coords(0, 0, 0), new Coords(1, 0, 0));
		outline.addLine(new Coords(1, 0, 0), new Coords(1, 1, 0));
		outline.convertArraysToBuffer();
		outline.draw(recorder.gl);
		// Two lines give 4 indices drawn as GL_LINES; this draw made the first two glBufferData
		// calls.
		assertArrayEquals(new Object[] { GL10.GL_LINES, 4, GL10.GL_UNSIGNED_SHORT, 0 }, recorder.calls("glDrawElements").get(0));

		GuiMeshBatch batch = new GuiMeshBatch(Kit.LOG, abilities);
		for (int i = 0; i < 3; i++) {
			GuiMesh quad = new GuiMesh(Kit.LOG, abilities);
			quad.setupArraysQuadFaces(1);
			quad.addQuad(i, 1, 0, i + 1, 0, 0, 0, 1, 1);
			quad.addColorForLastQuad(1);
			quad.convertArraysToBuffer();
			// With null the quad is added without the Vector3D offset used in the overfill test.
			batch.addGuiMesh(quad, null);
		}
		// Three single-quad meshes merge into one draw of 6 triangles; the count of 2 includes the
		// outline's draw.
		assertEquals(6, batch.draw(recorder.gl)); // triangles
		assertEquals(2, recorder.count("glDrawElements"));
		// The batch's uploads are the third and fourth calls: 12 vertices at 24 bytes. The third
		// quad starts at vertex 8, float 8 × 6 = 48, at x = 2, y = 1.
		Object[] vertices = recorder.calls("glBufferData").get(2);
		assertEquals(12 * 24, vertices[1]);
		float[] third = Arrays.copyOfRange(floats(vertices[2], 8 * 6 + 3), 8 * 6, 8 * 6 + 3);
		assertArrayEquals(new float[] { 2, 1, 0 }, third, 0); // the third quad's first corner
		assertEquals(GL11.GL_ELEMENT_ARRAY_BUFFER, recorder.calls("glBufferData").get(3)[0]);
	}

	@Test
	public void meshesRefuseToOverfillAndDrawOnlyWhatIsFilledAndABatchRestartsAfterAReset() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		PhoneAbilities abilities = Kit.abilities(recorder.standIn.gl);
		GuiMesh mesh = new GuiMesh(Kit.LOG, abilities);
		mesh.setupArraysQuadFaces(2);
		mesh.addQuad(0, 1, 0, 1, 0, 0, 0, 1, 1);
		BasicMesh triangle = new BasicMesh(Kit.LOG, abilities);
		triangle.setupArraysTriangleFaces(1);
		// The triangle is shifted by (5, 5, 1). After the quad's 4 × 3 floats, its corners (0, 0,
		// 0) and (1, 0, 0) land at index 12 as (5, 5, 1) and (6, 5, 1).
		triangle.addTriangleFace_colored(0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1);
		mesh.addBasicMesh(triangle, new Vector3D(5, 5, 1));
		assertArrayEquals(new float[] { 5, 5, 1, 6, 5, 1 }, Arrays.copyOfRange(mesh.getVerticesArray(), 12, 18), 0);
		try {
			mesh.addQuad(0, 1, 0, 1, 0, 0, 0, 1, 1); // the triangle took the second quad's room
			fail("third face added");
		} catch (Exception expected) {
		}
		mesh.convertArraysToBuffer();
		// 6 quad indices plus 3 triangle indices make 3 triangles, and the limit of 100 is cut to
		// what is filled. A negative limit draws nothing.
		assertEquals(3, mesh.draw(recorder.gl, 100)); // 9 indices filled
		assertEquals(0, mesh.draw(recorder.gl, -1));

		GuiMeshBatch batch = new GuiMeshBatch(Kit.LOG, abilities);
		batch.addGuiMesh(mesh, null);
		// After unloadVBOs_ResetMesh the batch holds nothing, so draw issues no glDrawElements.
		batch.unloadVBOs_ResetMesh(recorder.gl);
		int drawn = recorder.count("glDrawElements");
		batch.draw(recorder.gl);
		assertEquals(drawn, recorder.count("glDrawElements"));
		GuiMesh quad = new GuiMesh(Kit.LOG, abilities);
		quad.setupArraysQuadFaces(1);
		quad.addQuad(7, 1, 0, 8, 0, 0, 0, 1, 1);
		quad.convertArraysToBuffer();
		batch.addGuiMesh(quad, null);
		assertEquals(2, batch.draw(recorder.gl)); // the quad alone, the old contents are gone
	}

	@Test
	public void aPartlyFilledMeshIsCopiedWithItsFilledPartOnly() throws Exception {
		PhoneAbilities abilities = Kit.abilities(new Kit.RecordingGL().standIn.gl);
		GuiMesh source = new GuiMesh(Kit.LOG, abilities);
		source.setupArraysQuadFaces(3);
		source.addQuad(0, 1, 0, 1, 0, 0, 0, 1, 1);
		GuiMesh target = new GuiMesh(Kit.LOG, abilities);
		target.setupArraysQuadFaces(2); // room for one more quad
		target.addQuad(5, 6, 0, 6, 5, 0, 0, 1, 1);
		// Only the source's one filled quad is copied, giving 4 + 4 vertices and 6 + 6 indices.
		// The copied indices are shifted by the 4 vertices already there, so 0,1,2,2,1,3 becomes
		// 4,5,6,6,5,7.
		target.addBasicMesh(source, null);
		assertEquals(8, target.getVerticesCount());
		assertEquals(12, target.getMaxAppearCount());
		assertArrayEquals(new short[] { 4, 5, 6, 6, 5, 7 }, Arrays.copyOfRange(target.getIndicesArray(), 6, 12));
	}
}
