/*
 * Checks Font and Font.Text against a recording GL. Glyphs are painted into the GUI texture that
 * Kit.font loads. A text becomes one quad per visible character, with its bounding box placed by
 * alignment and scale. Rendering with the appear effect draws more indices as letters appear.
 * Other cases cover per-line centring with extra letter spacing, texts collected by a
 * GuiMeshBatch, and a dynamic mesh filled from part of each line.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontTest {

	@Test
	public void glyphsArePaintedIntoTheGuiTextureAndTextBecomesQuadsAppearingOneByOne() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		PhoneAbilities abilities = Kit.abilities(recorder.standIn.gl);
		TextureManager textures = new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 2);
		Font font = Kit.font(recorder.gl, abilities, textures);

		font.preCreateGlyphsFromString(recorder.gl, "Hiyo");
		Font.Text text = font.newText(Kit.LOG, null, abilities);
		text.setScale(1.0f / 40);
		// With left and top alignment, this position becomes the box's minimum x and maximum y.
		text.setPosition(5, 9, 0.7f);
		text.setHorizontalAlign(Font.HorizontalAlign.Left);
		text.setVerticalAlign(Font.VerticalAlign.Top);
		text.setText_rebuildingMesh("Hi\nyo");
		assertEquals(4, text.getFontMeshFacesCount()); // quads, the line break makes none
		BoundingBox box = text.getBoundingBox();
		assertEquals(5, box.min.x, 1e-5f);
		assertEquals(9, box.max.y, 1e-5f);
		// Two line heights plus one gap, in font pixels, scaled by 1/40 into units.
		float lines = (2 * font.getLineHeight() + font.getLineGap()) / 40.0f;
		assertEquals(9 - lines, box.min.y, 1e-5f);

		// While the appear effect runs, the first render draws only the first letter, which is 6
		// indices, or two triangles.
		assertTrue(text.render(recorder.gl));
		assertEquals(6, recorder.calls("glDrawElements").get(0)[1]);
		// "H", the first glyph painted, sits at the texture's top left (shifted half a texel)
		float[] uv = new float[2];
		((FloatBuffer) recorder.calls("glTexCoordPointer").get(0)[3]).get(uv);
		assertArrayEquals(new float[] { -0.5f / 1024, 0.5f / 1024 }, uv, 1e-7f);
		text.disableTextAppearEffect();
		text.render(recorder.gl);
		// Without the effect, all four quads are drawn at once: 24 indices.
		assertEquals(4 * 6, recorder.calls("glDrawElements").get(1)[1]);
		Kit.assertNoErrorLogged();
	}

	@Test
	public void eachLineOfACentredTextIsCentredWithItsOwnLettersSpacing() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		PhoneAbilities abilities = Kit.abilities(recorder.standIn.gl);
		TextureManager textures = new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 2);
		Font spaced = Kit.font(recorder.gl, abilities, textures, 4); // 4 pixels between letters

		Font.Text text = spaced.newText(Kit.LOG, null, abilities);
		text.setScale(1.0f / 40);
		text.setPosition(16, 9, 0);
		text.setHorizontalAlign(Font.HorizontalAlign.Center);
		text.setVerticalAlign(Font.VerticalAlign.Center);
		text.setText_rebuildingMesh("Hi\nyou");
		text.render(recorder.gl);
		float[] corners = new float[25];
		((FloatBuffer) recorder.calls("glVertexPointer").get(0)[3]).get(corners);
		// Centre alignment starts each line at 16 minus half its own width; pixels times the 1/40
		// scale, halved, gives the division by 80.
		assertEquals(16 - spaced.getStringVisualWidth("Hi", 0, 2) / 80.0f, corners[0], 1e-5f);
		// Each quad takes 4 vertices of 3 floats, so the third quad begins at index 24.
		assertEquals(16 - spaced.getStringVisualWidth("you", 0, 3) / 80.0f, corners[24], 1e-5f); // "y", the third quad
	}

	@Test
	public void aBatchedTextTakesANewTextAndAPartOfALineStaysOnItsLine() throws Exception {
		Kit.RecordingGL recorder = new Kit.RecordingGL();
		PhoneAbilities abilities = Kit.abilities(recorder.standIn.gl);
		Font font = Kit.font(recorder.gl, abilities, new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 2));
		// With no glyph created yet, re-rendering with -1 must not fail or log an error.
		font.onResumeRerenderGlyphsIntoTexture(recorder.gl, -1); // no glyph yet: nothing to paint

		GuiMeshBatch batch = new GuiMeshBatch(Kit.LOG, abilities);
		Font.Text label = font.newText(Kit.LOG, batch, abilities);
		label.setText_rebuildingMesh("A");
		label.setText_rebuildingMesh("BC");
		batch.draw(recorder.gl);
		// The batch holds both texts, 1 + 2 quads, and draws them in a single glDrawElements call.
		assertEquals((1 + 2) * 6, recorder.calls("glDrawElements").get(0)[1]);

		GuiMesh dynamic = new GuiMesh(Kit.LOG, abilities);
		// Room for 8 quads, more than the two letters that follow need.
		dynamic.setupArraysQuadFaces(8);
		font.newText(Kit.LOG, null, abilities).setText_rebuildingDynamicMesh("ab\ncd", dynamic, 1, 2); // from the second letter on
		assertEquals(2 * 4, dynamic.getVerticesCount()); // "b" and "d"
		Kit.assertNoErrorLogged();
	}
}
