/*
 * Checks teleport crystals: each one stepped on is saved in shared preferences as a count plus
 * numbered x and y entries, and while the player stands on a crystal, left and right jump between
 * the saved ones. Preferences seeded before the game starts play the part of crystals found in an
 * earlier game.
 */
package com.pelmera.explore;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TeleportTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	static SharedPreferences preferences() {
		// The game keeps its crystals in this preferences file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.pelmera.explore", Context.MODE_PRIVATE);
	}

	@Test
	public void aCrystalIsRememberedAndLeftAndRightJumpBetweenCrystals() {
		// a crystal found in an earlier game, at the far end of the south corridor
		preferences().edit().putInt("teleportal_count", 1).putInt("teleportal_x_0", 0).putInt("teleportal_y_0", 10).commit();
		GameHost host = Dungeon.enter();
		host.key("DPAD_DOWN"); // onto the crystal at (0,1)
		// Stepping onto the crystal at (0,1) appends it as entry 1, so the count becomes 2.
		assertEquals(2, preferences().getInt("teleportal_count", 0));
		assertEquals("0,1", preferences().getInt("teleportal_x_1", -1) + "," + preferences().getInt("teleportal_y_1", -1));
		Dungeon.keys(host, "BUTTON_A", "DPAD_RIGHT");
		// Jumps cost no health: 19 stays 19, and with two crystals right and left alternate
		// between them.
		assertEquals("0,10 facing 0,-1 health 19", WalkingTest.place(host.player()));
		host.key("DPAD_RIGHT");
		assertEquals("0,1 facing 0,-1 health 19", WalkingTest.place(host.player()));
		host.key("DPAD_LEFT");
		assertEquals("0,10 facing 0,-1 health 19", WalkingTest.place(host.player()));
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void aKnownCrystalIsNotAddedTwiceAndWalkingAwayEndsTheJumps() {
		GameHost host = Dungeon.enter();
		Dungeon.keys(host, "DPAD_DOWN", "BUTTON_A", "DPAD_RIGHT"); // the only crystal: nowhere to jump
		// With only one crystal saved, right stays on it.
		assertEquals("0,1 facing 0,-1 health 19", WalkingTest.place(host.player()));
		Dungeon.keys(host, "DPAD_UP", "DPAD_DOWN", "BUTTON_A");
		assertEquals(1, preferences().getInt("teleportal_count", 0));
		Dungeon.keys(host, "DPAD_UP", "DPAD_RIGHT"); // off the crystal right turns again
		// Off the crystal, right is a turn again; each of the four steps cost one health, 20 down
		// to 16.
		assertEquals("0,0 facing 1,0 health 16", WalkingTest.place(host.player()));
	}
}
