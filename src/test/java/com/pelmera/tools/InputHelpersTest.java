/*
 * Checks the input helpers. InputPlayback reads a recorded touch file and hands out each event
 * once its time has come, scaled to the target screen, while InputRenderer draws a release as a
 * shrinking circle into a GuiMesh. Scrollable eases a drag up to its range limit. ZoomHandler
 * turns the spread between two fingers into a zoom, normal or inverted, and a cancel ends a pinch.
 * SimpleCursor moves with the direction keys inside its range.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelmera.explore.GLStandIn;

@RunWith(RobolectricTestRunner.class)
public class InputHelpersTest {

	private final LogOutput log = new LogOutput("com.pelmera.explore");
	private final GLStandIn glStandIn = new GLStandIn();

	@Test
	public void recordedTouchesReplayInTimeAndAReleaseIsDrawnAsAShrinkingCircle() throws Exception {
		// a recording from a 480 x 854 screen: time since the previous event, x, y, action
		try (FileWriter recording = new FileWriter(new File(Environment.getExternalStorageDirectory(), "touches.txt"))) {
			recording.write("E,t:0.5,x:240,y:427,m:0\nE,t:0.25,x:120,y:854,m:1\n");
		}
		// Playback starts at game time 10 and scales events to 1280 x 720; its events fall due at
		// 10 + 0.5 = 10.5 and 10.5 + 0.25 = 10.75.
		InputPlayback playback = new InputPlayback(null, "touches", 10.0f, 1280, 720);
		InputRenderer renderer = new InputRenderer(20.0f, 0.2f);
		// At 10.4 the first event is not yet due.
		assertNull(playback.getEventFromPlayback(10.4f));
		// Asked at 10.8, both events are due and come out one per call until none are left.
		for (float time = 10.8f; !playback.noFurtherEventsLeft(); ) {
			InputPlayback.SimpleEvent event = playback.getEventFromPlayback(time);
			renderer.addNewEvent(event.gametime_seconds, event.x_pos, event.y_pos, event.action);
			assertEquals(event.action == MotionEvent.ACTION_DOWN ? 10.5f : 10.75f, event.gametime_seconds, 1e-5f);
		}

		GuiMesh mesh = new GuiMesh(log, new PhoneAbilities(log, 2));
		mesh.setupArraysTriangleFaces(100);
		mesh.resetMesh_ForNextDynamicUpdate();
		renderer.draw(glStandIn.gl, 10.85f, mesh); // half of 0.2 s after the release at 10.75
		mesh.convertMesh_AfterDynamicUpdate();
		mesh.draw(glStandIn.gl);
		assertEquals(1, glStandIn.count("glDrawElements"));
		// At this moment only the release's circle is drawn, as 16 triangles.
		assertEquals(16, mesh.getFacesCount());
		float[] vertices = mesh.getVerticesArray();
		// the release at (120 / 480 * 1280, 854 / 854 * 720); the first outer point lies 10 above
		assertEquals(320f, vertices[0], 1e-3f);
		assertEquals(720f, vertices[1], 1e-3f);
		// Halfway through the 0.2 s, the radius of 20 has shrunk to 10.
		assertEquals(730f, vertices[4], 1e-3f);

		mesh.resetMesh_ForNextDynamicUpdate();
		renderer.draw(glStandIn.gl, 11.0f, mesh);
		// At 11.0 the 0.2 s after the release are over, so nothing is drawn.
		assertEquals(0, mesh.getFacesCount());
		// A recording that does not exist gives no events.
		assertTrue(new InputPlayback(null, "missing", 0f, 1280, 720).noFurtherEventsLeft());
	}

	@Test
	public void aDragScrollsTowardsItsTargetAndStopsAtTheRangeLimit() {
		// The x range is -4.5..4.5, and the y range is the single value 0.
		Scrollable map = new Scrollable(log, -4.5f, 4.5f, 0f, 0f, 5.5f, 0.85f, -2f, 2f, 0f, 0f, false);
		map.doScroll(1.0f, 1.0f);
		for (int frame = 0; frame < 100; frame++)
			map.updateScrolling();
		// The drag's target lies beyond the limit, so after 100 updates x rests at 4.5 and y stays
		// 0.
		assertEquals(4.5f, map.m_MapScrollCurrentX, 0.01f);
		assertEquals(0f, map.m_MapScrollCurrentY, 0f);
		assertTrue(map.hasScrollingArrivedY());
		map.doScrollTranslate(glStandIn.gl);
		assertEquals(1, glStandIn.count("glTranslatef"));
	}

	/**
	 * Builds a touch event with one pointer per x value, ids 0, 1 and so on, all at y 300.
	 */
	private static MotionEvent fingers(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 300;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pullingTwoFingersApartZoomsInByTheirSpread() {
		ZoomHandler zoom = new ZoomHandler();
		zoom.initialise(1.0f, 720, 0.25f, 4.0f, 1.5f, false);
		// Starting, ending or leaving a pinch returns the fixed negative values asserted here
		// rather than a zoom.
		assertEquals(-4.1f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_POINTER_2_DOWN, 500, 650)), 0f);
		assertEquals(1.0f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 500, 650)), 1e-5f);
		// The spread grows from 150 to 300 pixels, so the zoom of 1 doubles to 2.
		assertEquals(2.0f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 500, 800)), 1e-5f);
		assertEquals(-3.1f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_POINTER_2_UP, 500, 800)), 0f);
		assertEquals(-2.1f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 900)), 0f);
		// 8% of the range 0.25..4 is 0.3, added to 2.0.
		assertEquals(2.3f, zoom.changeZoom(0.08f), 1e-5f); // 8 % of the range 0.25 .. 4

		zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_POINTER_2_DOWN, 500, 650));
		zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 500, 650));
		// A cancel ends the pinch like a second finger going up.
		assertEquals(-3.1f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_CANCEL, 500, 650)), 0f); // taken by a parent
		assertEquals(-2.1f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 900)), 0f);
	}

	@Test
	public void invertedPinchingZoomsOutAndZoomStaysInItsRange() {
		ZoomHandler zoom = new ZoomHandler();
		zoom.initialise(1.0f, 720, 0.25f, 4.0f, 1.5f, true);
		zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_POINTER_2_DOWN, 500, 650));
		zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 500, 650));
		// Inverted, doubling the spread halves the zoom; a spread of 600, four times 150, gives
		// 0.25, the lower limit.
		assertEquals(0.5f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 500, 800)), 1e-5f);
		assertEquals(0.25f, zoom.handleZoom_onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 500, 1100)), 1e-5f);
		// 0.25 + 2 * 3.75 would exceed the range, so the zoom stays at 4.
		assertEquals(4.0f, zoom.changeZoom(2.0f), 0f);
	}

	@Test
	public void directionKeysMoveTheCursorWithinItsRange() {
		// The cursor may move over x 0..2 and y 0..1.
		SimpleCursor cursor = new SimpleCursor(0, 0, 2, 1);
		// At x 0 a left key is still handled, and the cursor stays at 0.
		assertTrue(cursor.onKeyDown_MoveCursor(KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(0, cursor.m_CursorX);
		for (int i = 0; i < 3; i++)
			cursor.onKeyDown_MoveCursor(KeyEvent.KEYCODE_DPAD_RIGHT);
		cursor.onKeyDown_MoveCursor(KeyEvent.KEYCODE_DPAD_DOWN);
		cursor.onKeyDown_MoveCursor(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2, cursor.m_CursorX);
		assertEquals(1, cursor.m_CursorY);
		cursor.onKeyDown_MoveCursor(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, cursor.m_CursorY);
		assertTrue(cursor.m_CursorHasBeenUsed);
		// A non-direction key is not handled and clears the used flag.
		assertFalse(cursor.onKeyDown_MoveCursor(KeyEvent.KEYCODE_BUTTON_A));
		assertFalse(cursor.m_CursorHasBeenUsed);
	}
}
