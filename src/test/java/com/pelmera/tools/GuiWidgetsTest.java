/*
 * Checks the GUI widgets drawn through a recording GL. A panel with a button and a message box
 * draws its frames and texts and passes touches to the right child. Tiled, image and gradient
 * backgrounds build the expected meshes. The virtual gamepad settles on its layout and reports a
 * released arrow. A GuiMeshBatch gathers a whole group into one draw. Key navigation moves the
 * blinking button and presses it, while a touch released outside the button presses nothing.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuiWidgetsTest {

	private final Kit.RecordingGL recorder = new Kit.RecordingGL();
	private final PhoneAbilities abilities = Kit.abilities(recorder.standIn.gl);

	/**
	 * The index count of each glDrawElements call, in call order; it is argument 1 of
	 * glDrawElements(mode, count, type, indices).
	 */
	private List<Object> drawnIndexCounts() {
		List<Object> counts = new ArrayList<Object>();
		for (Object[] call : recorder.calls("glDrawElements"))
			counts.add(call[1]);
		return counts;
	}

	@Test
	public void aPanelDrawsItsButtonAndMessageBoxAndTheButtonAnswersATouch() throws Exception {
		Font font = Kit.font(recorder.gl, abilities, new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 2));
		GuiBase root = new GuiBase();
		root.setAlwaysVisible(true);
		root.setBasisTextScale(1.0f / 40);
		// A panel at (2, 1) of size 28 x 16; child positions are relative to it, so the button at
		// (10, 2) lands at (12, 3).
		GuiGroup panel = new GuiGroup(Kit.LOG, abilities, 1024, null, root, 2, 1, 28, 16, 0.5f, 0.5f, true);
		root.addChild(panel);
		// An array, so that the anonymous subclass can change the count.
		final int[] pressed = { 0 };
		GuiButton ok = new GuiButton(Kit.LOG, abilities, 1024, font, true, null, panel, 10, 2, 8, 2, 0.6f, 0.5f, true) {
			@Override
			public void handleTouchUp() {
				pressed[0]++;
			}
		};
		ok.changeText("OK");
		panel.addChild(ok);
		GuiMessageBox box = new GuiMessageBox(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 1024, 0.2f, font, true, null,
				panel, 3, 6, 22, 8, 0.7f, 0.8f);
		box.resetToNewText_Displaying("The seal breaks.");
		box.setIconSproxel("sproxel_pelmera_logo.cko", 0.5f);
		panel.addChild(box);

		root.updateVisiblity(0, 0, 32, 18);
		assertTrue(root.draw(recorder.gl)); // the texts still appear
		// border frames of 9 quads, and each text's first letter
		assertEquals(List.of(54, 54, 6, 54, 6), drawnIndexCounts());
		// The icon is drawn as 13 points starting at vertex 0.
		box.drawSproxelIcon(recorder.gl, 8);
		assertArrayEquals(new Object[] { GL10.GL_POINTS, 0, 13 }, recorder.calls("glDrawArrays").get(0));

		// the button spans x 12..20 and y 3..5 of the 32 x 18 GUI
		assertTrue(root.checkAndHandleTouchDown(16 / 32f, 4 / 18f));
		assertTrue(root.checkAndHandleTouchUp(16 / 32f, 4 / 18f));
		assertEquals(1, pressed[0]);
		assertTrue(box.hide());
		root.updateVisiblity(0, 0, 32, 18);
		recorder.names.clear();
		recorder.args.clear();
		root.draw(recorder.gl);
		// With the box hidden, only the panel and button frames remain, and the OK text now draws
		// both of its letters: 12 indices.
		assertEquals(List.of(54, 54, 12), drawnIndexCounts());
		// (10, 10) falls inside the hidden box's area, x 5..27 and y 7..15, yet the touch is not
		// handled.
		assertFalse(root.checkAndHandleTouchDown(10 / 32f, 10 / 18f));
		Kit.assertNoErrorLogged();
	}

	@Test
	public void patternImageAndGradientBackgroundsCoverTheirGroups() throws Exception {
		GuiBase root = new GuiBase();
		root.setAlwaysVisible(true);
		GuiGroup tiled = new GuiGroup(Kit.LOG, abilities, 1024, null, root, 1, 1, 8, 4, 0.5f, 1, false);
		// a 60 x 60 pixel tile on a group shown 120 x 60 pixels large: 4 x 4 units per tile
		tiled.setupBackgroundPattern(120, 60, new GuiBackgroundPattern(64, 0, 60, 60), new GuiBackgroundColors(1, 1, 1, 0, 0, 0));
		GuiGroup image = new GuiGroup(Kit.LOG, abilities, 1024, null, root, 10, 1, 6, 3, 0.5f, 0.5f, false);
		image.setupBackgroundImage(0, 806, 1008, 152, true, GuiGroup.BGWHITE);
		GuiGroup gradient = new GuiGroup(Kit.LOG, abilities, 1024, null, root, 20, 1, 9, 3, 0.5f, 0.5f, false);
		gradient.setupBackgroundGradientImage(0, 650, 283, 152, false, null, 3);
		for (GuiGroup group : List.of(tiled, image, gradient))
			root.addChild(group);
		root.updateVisiblity(0, 0, 32, 18);
		root.draw(recorder.gl);
		// Six quads for the tiled background, one for the image and three for the gradient's three
		// copies.
		assertEquals(List.of(3 * 2 * 6, 6, 3 * 6), drawnIndexCounts());

		float[] tile = tiled.m_BaseMesh.getVerticesArray();
		// The first tile covers 4 x 4 units from the group's corner at (1, 1).
		assertArrayEquals(new float[] { 1, 1, 0, 5, 1, 0, 1, 5, 0, 5, 5, 0 }, java.util.Arrays.copyOf(tile, 12), 0);
		// The tile's u runs from pixel 64 to 64 + 60 = 124 of the 1024-pixel texture.
		assertArrayEquals(new float[] { 64 / 1024f, 0, 124 / 1024f, 0 }, java.util.Arrays.copyOf(tiled.m_BaseMesh.getUvCoordsArray(), 4), 1e-7f);
		assertEquals(6, image.m_BaseMesh.getBoundingBox().getWidth(), 0);
		float[] thirds = gradient.m_BaseMesh.getVerticesArray();
		// The gradient group starts at x 20 and is 9 wide, so its second copy starts at 20 + 9 / 3
		// = 23.
		assertEquals(23, thirds[12], 1e-5f); // the second copy starts a third of the way across
		// Colours are stored as bytes, so & 0xff reads alpha unsigned; 0.5 becomes about 128 /
		// 255.
		assertEquals(0.5f, (gradient.m_BaseMesh.getColorsArray()[3] & 0xff) / 255f, 0.01f); // the group's alpha
		Kit.assertNoErrorLogged();
	}

	@Test
	public void theVirtualGamepadSettlesOnItsLayoutAndReportsAReleasedArrow() throws Exception {
		// A gamepad laid out on a 32 x 18 unit screen.
		VirtualGamepad pad = new VirtualGamepad(Kit.LOG, 32, 18, true);
		GuiMesh dynamic = new GuiMesh(Kit.LOG, abilities);
		dynamic.setupArraysTriangleFaces(100);
		// 200 frames of 0.02 s give the pad 4 s to settle; every frame draws 4 arrows of 2
		// triangles each.
		for (int frame = 0; frame < 200; frame++)
			assertEquals(4 * 2, pad.draw(dynamic, recorder.gl, 0.02f));
		// the large cross: the left arrow 3.52 x 3.56 units at (0, 2.67)
		float[] left = java.util.Arrays.copyOf(dynamic.getVerticesArray(), 12);
		// The y values run from 2.673 to 2.673 + 3.564 = 6.237, all at depth 0.5.
		assertArrayEquals(new float[] { 0, 2.673f, 0.5f, 3.52f, 2.673f, 0.5f, 0, 6.237f, 0.5f, 3.52f, 6.237f, 0.5f }, left, 1e-3f);
		// 40% of 255 is 102.
		assertEquals(102, dynamic.getColorsArray()[3]); // faded down to 40% alpha

		// (1, 4) lies inside the left arrow, x 0..3.52 and y 2.673..6.237; the release is reported
		// once and then cleared.
		assertTrue(pad.onTouchEvent(1 / 32f, 4 / 18f, true));
		assertFalse(pad.onTouchEvent(1 / 32f, 4 / 18f, false));
		assertTrue(pad.isButtonReleased(VirtualGamepad.BUTTON_LEFT));
		assertFalse(pad.isButtonReleased(VirtualGamepad.BUTTON_LEFT));
		assertFalse(pad.isButtonReleased(VirtualGamepad.BUTTON_DOWN));

		assertEquals("Virtual Gamepad Small", pad.changeButtonConfiguration());
		pad.resetButtonConfig_RealGamepadFound();
		// After a real gamepad is found, no arrow is drawn, so touches on the arrow area press
		// nothing.
		assertEquals(0, pad.draw(dynamic, recorder.gl, 0.02f));
		assertFalse(pad.onTouchEvent(1 / 32f, 4 / 18f, true)); // no arrow drawn, none pressed
		pad.onTouchEvent(1 / 32f, 4 / 18f, false);
		assertFalse(pad.isButtonReleased(VirtualGamepad.BUTTON_LEFT));
	}

	/**
	 * A button placed at (left, 2), sized 6 x 2, labelled "A", that adds itself to its parent and
	 * counts presses.
	 */
	private class CountingButton extends GuiButton {
		int pressed = 0;

		CountingButton(Font font, GuiMeshBatch batch, GuiGroup parent, float left) throws Exception {
			super(Kit.LOG, abilities, 1024, font, true, batch, parent, left, 2, 6, 2, 0.6f, 0.5f, true);
			changeText("A");
			parent.addChild(this);
		}

		@Override
		public void handleTouchUp() {
			pressed++;
		}
	}

	/**
	 * A full-size 32 x 18 group at the origin, so its children's coordinates are GUI coordinates.
	 */
	private GuiGroup panel(GuiMeshBatch batch) throws Exception {
		GuiBase root = new GuiBase();
		root.setAlwaysVisible(true);
		root.setBasisTextScale(1.0f / 40);
		GuiGroup panel = new GuiGroup(Kit.LOG, abilities, 1024, batch, root, 0, 0, 32, 18, 0.5f, 0.5f, true);
		root.addChild(panel);
		return panel;
	}

	@Test
	public void aBatchDrawsAGroupsFrameButtonAndTextInOneCall() throws Exception {
		Font font = Kit.font(recorder.gl, abilities, new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 2));
		GuiMeshBatch batch = new GuiMeshBatch(Kit.LOG, abilities);
		GuiGroup panel = panel(batch);
		new CountingButton(font, batch, panel, 2);
		panel.updateVisiblity(0, 0, 32, 18);
		panel.draw(recorder.gl); // builds the text, which goes to the batch too
		assertEquals(0, recorder.count("glDrawElements"));
		batch.draw(recorder.gl);
		// One call draws 19 quads: two 9-quad frames and the button's first letter.
		assertEquals(List.of((9 + 9 + 1) * 6), drawnIndexCounts());
	}

	@Test
	public void keysMoveTheBlinkingButtonAroundAndATouchReleasedElsewherePressesNothing() throws Exception {
		Font font = Kit.font(recorder.gl, abilities, new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 2));
		GuiGroup panel = panel(null);
		CountingButton first = new CountingButton(font, null, panel, 2);
		CountingButton second = new CountingButton(font, null, panel, 10);
		panel.updateVisiblity(0, 0, 32, 18);

		panel.navigateSwitchingBlinkStates(true, false, false); // back from the first: round to the last
		assertTrue(second.isBlinkingActive());
		assertFalse(first.isBlinkingActive());
		// The third flag presses the blinking button.
		panel.navigateSwitchingBlinkStates(false, false, true);
		assertEquals(1, second.pressed);
		// Moving forward from the last button wraps round to the first.
		panel.navigateSwitchingBlinkStates(false, true, false);
		assertTrue(first.isBlinkingActive());

		// the first button spans x 2..8 and y 2..4
		assertTrue(panel.checkAndHandleTouchDown(5 / 32f, 3 / 18f));
		// (20, 3) lies outside the button's x range 2..8, so the release presses nothing.
		assertFalse(panel.checkAndHandleTouchUp(20 / 32f, 3 / 18f));
		assertTrue(panel.checkAndHandleTouchDown(5 / 32f, 3 / 18f));
		// A release anywhere inside the button, here at y 3.5, counts as a press.
		assertTrue(panel.checkAndHandleTouchUp(5 / 32f, 3.5f / 18f));
		assertEquals(1, first.pressed);
	}

	@Test
	public void aTappedButtonWithoutTextTakesOneAndKeysPassOverAGroupWithoutButtons() throws Exception {
		Font font = Kit.font(recorder.gl, abilities, new TextureManager(RuntimeEnvironment.getApplication(), Kit.LOG, abilities, 2));
		GuiGroup panel = panel(null);
		GuiButton empty = new GuiButton(Kit.LOG, abilities, 1024, font, true, null, panel, 2, 2, 6, 2, 0.6f, 0.5f, true);
		panel.addChild(empty);
		panel.updateVisiblity(0, 0, 32, 18);
		assertTrue(panel.checkAndHandleTouchDown(5 / 32f, 3 / 18f));
		assertTrue(panel.checkAndHandleTouchUp(5 / 32f, 3 / 18f));
		// True only when the text actually changes; the second call with the same text reports
		// false.
		assertTrue(empty.changeText_onlyIfNecessary("Go"));
		assertFalse(empty.changeText_onlyIfNecessary("Go"));

		GuiGroup pictures = new GuiGroup(Kit.LOG, abilities, 1024, null, panel, 10, 6, 8, 4, 0.6f, 0.5f, false);
		pictures.addChild(new GuiGroup(Kit.LOG, abilities, 1024, null, pictures, 1, 1, 2, 2, 0.7f, 0.5f, false));
		// A group holding only another group has no button to move to or press; these calls must
		// still run without error.
		pictures.navigateSwitchingBlinkStates(false, true, false);
		pictures.navigateSwitchingBlinkStates(false, false, true);
	}
}
