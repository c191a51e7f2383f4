/*
 * Drives the game under Robolectric with gamepad keys, generic motion events and raw touches, and
 * checks which inputs the view consumes and what each one changes. Each test starts a game with
 * Dungeon.start, feeds events through GameHost and its view, and reads internal state such as the
 * stored axis array by reflection. The @After hook calls Dungeon.leave, so no game carries over
 * into the next test.
 */
package com.pelmera.explore;

import static com.pelmera.explore.Dungeon.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class InputTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	/** A move of a joystick with X and Y axes, or of a mouse when joystick is false. */
	private static MotionEvent move(boolean joystick, float x, float y) {
		// The source decides the outcome: the view consumes a joystick move and stores its axes,
		// but passes a mouse move back to the system.
		int source = joystick ? InputDevice.SOURCE_JOYSTICK : InputDevice.SOURCE_MOUSE;
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
		event.setSource(source);
		// The attached device declares X and Y ranges from -1 to 1 for the same source that was
		// set on the event.
		Shadows.shadowOf(event).setDevice(new InputDevice.Builder().setId(7).setSources(source)
				.addMotionRange(MotionEvent.AXIS_X, source, -1, 1, 0, 0, 0)
				.addMotionRange(MotionEvent.AXIS_Y, source, -1, 1, 0, 0, 0).build());
		return event;
	}

	private static void touch(GameHost host, int action, float guiX, float guiY) {
		long now = SystemClock.uptimeMillis();
		// Converts GUI units to screen pixels: x scales by WIDTH / GUI_WIDTH, and y is flipped
		// because GUI y grows upward while touch y grows downward, so guiY 0 maps to HEIGHT, the
		// bottom edge.
		MotionEvent event = MotionEvent.obtain(now, now, action, guiX / GameMainView.GUI_WIDTH * GameHost.WIDTH,
				(1 - guiY / GameMainView.GUI_HEIGHT) * GameHost.HEIGHT, 0);
		host.view.onTouchEvent(event);
		// The view has finished with the event, so it goes back to the pool.
		event.recycle();
	}

	@Test
	public void gamepadButtonsWorkTheMenusAndJoystickAxesAreKept() throws Exception {
		GameHost host = Dungeon.start();
		GuiMain gui = host.gui();
		assertTrue(host.key("DPAD_DOWN")); // from Start Playing to How To Play
		assertTrue(host.key("BUTTON_A"));
		assertTrue(gui.guiMessages.isMessageBoxVisible());
		assertTrue(host.key("BUTTON_B"));
		assertFalse(gui.guiMessages.isMessageBoxVisible());
		assertTrue(gui.isMainMenuVisible());
		assertTrue(host.key("BUTTON_X")); // unused gamepad buttons are taken and only logged
		assertTrue(gui.isMainMenuVisible());

		// The axis array is indexed by the axis constants, so AXIS_X and AXIS_Y hold the values of
		// the last joystick move.
		assertTrue(host.view.onGenericMotionEvent(move(true, 0.75f, -0.5f)));
		float[] axes = (float[]) Dungeon.field(host.view, "m_GameDeviceAxis");
		assertEquals(0.75f, axes[MotionEvent.AXIS_X], 0.001f);
		assertEquals(-0.5f, axes[MotionEvent.AXIS_Y], 0.001f);

		host.tapGui(16, slot(4)); // the menu buttons answer touches too
		assertFalse(gui.isAnyMenuVisible());
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void volumeKeysAndOtherMotionsGoOnToTheSystem() {
		GameHost host = Dungeon.start();
		assertFalse(host.key("VOLUME_UP"));
		assertFalse(host.key("VOLUME_DOWN"));
		// CAMERA is consumed, but the volume keys are left to the system.
		assertTrue(host.key("CAMERA"));
		assertFalse(host.view.onGenericMotionEvent(move(false, 0.75f, -0.5f)));
		float[] axes = (float[]) Dungeon.field(host.view, "m_GameDeviceAxis");
		// The mouse move was refused, so the stored X axis keeps its initial 0.
		assertEquals(0f, axes[MotionEvent.AXIS_X], 0f);
	}

	@Test
	public void aTouchReleasedOffAButtonDoesNotPressIt() {
		GameHost host = Dungeon.start();
		touch(host, MotionEvent.ACTION_DOWN, 16, slot(3)); // How To Play
		// Release ten GUI units to the right, off the button; one frame runs so that any press
		// that had been taken would show.
		touch(host, MotionEvent.ACTION_UP, 26, slot(3));
		host.frames(1);
		assertFalse(host.gui().guiMessages.isMessageBoxVisible());
		assertTrue(host.gui().isMainMenuVisible());
	}
}
