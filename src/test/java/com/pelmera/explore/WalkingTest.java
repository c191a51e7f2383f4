/*
 * Checks movement by keys and by the virtual gamepad's touch arrows: turns are free, a step onto
 * floor costs one health and plays a step sound, a step toward a cell without floor does nothing,
 * and a back step moves against the facing. Each assertion compares position, facing and health at
 * once through place.
 */
package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class WalkingTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	static String place(Player player) {
		// Puts position, facing and health into one string, so a single assert checks all three.
		return player.map_pos_x + "," + player.map_pos_z + " facing " + player.map_direction_x + ","
				+ player.map_direction_z + " health " + player.m_HealthPoints;
	}

	@Test
	public void keysAndTouchArrowsStepOntoFloorOnlyAtOneHealthEach() {
		GameHost host = Dungeon.enter();
		Player player = host.player();
		host.key("DPAD_UP");
		assertEquals("0,-1 facing 0,-1 health 19", place(player));
		assertTrue(Dungeon.sounds(host).contains("sound/steps/step_sand-on-stones_light.ogg"));
		host.key("BUTTON_A"); // closes the bread's message
		// The arrows must finish gliding into place, or the taps below would miss them.
		host.frames(60); // the virtual gamepad's arrows glide into place

		host.tapGui(7.5f, 4.4f); // right arrow
		host.tapGui(4.4f, 7.5f); // up arrow: (1,-1) has no floor
		// The right arrow turned the player from 0,-1 to 1,0, and the blocked step cost nothing.
		assertEquals("0,-1 facing 1,0 health 19", place(player));
		host.tapGui(7.5f, 4.4f);
		host.tapGui(4.4f, 7.5f);
		// A second right turn faces 0,1, and the step to (0,0) costs one health.
		assertEquals("0,0 facing 0,1 health 18", place(player));
		host.tapGui(4.4f, 1.5f); // down arrow: a step back
		// From (0,0) facing 0,1, a back step goes to (0,-1) and keeps the facing.
		assertEquals("0,-1 facing 0,1 health 17", place(player));
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void turnsCostNothingAndABackStepGoesAgainstTheFacing() {
		GameHost host = Dungeon.enter();
		Player player = host.player();
		// The first left turns the initial facing to -1,0; four rights then go all the way round.
		String[] facings = {"-1,0", "0,-1", "1,0", "0,1", "-1,0"};
		for (int i = 0; i < facings.length; i++) {
			host.key(i == 0 ? "DPAD_LEFT" : "DPAD_RIGHT");
			assertEquals("0,0 facing " + facings[i] + " health 20", place(player));
		}
		host.key("DPAD_DOWN");
		// Facing -1,0, a back step from (0,0) lands on (1,0).
		assertEquals("1,0 facing -1,0 health 19", place(player));
		assertTrue(Dungeon.sounds(host).contains("sound/steps/step_hard.ogg"));
	}
}
