package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelmera.tools.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HazardsTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	static String state(GameHost host) {
		Player player = host.player();
		StringBuilder inventory = new StringBuilder();
		for (Item item : host.gui().guiInventory.m_Inventory)
			inventory.append(';').append(item.name).append(' ').append(item.value);
		return player.map_pos_x + "," + player.map_pos_z + " health " + player.m_HealthPoints + " poison "
				+ player.m_Poison + inventory;
	}

	@Test
	public void acidBurnsWithoutArmorAndWearsTheArmorOut() {
		GameHost host = Dungeon.enter();
		Dungeon.keys(host, "DPAD_LEFT", "DPAD_UP");
		assertEquals("-1,0 health 18 poison 0", state(host));
		assertTrue(Dungeon.message(host).contains("Wear armor"));
		Dungeon.keys(host, "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP");
		assertEquals("-3,0 health 16 poison 0;leather vest 1", state(host));
		assertTrue(Dungeon.message(host).contains("Your armor (leather vest) took the acid."));
		Dungeon.keys(host, "BUTTON_A", "DPAD_DOWN", "DPAD_DOWN");
		assertEquals("-1,0 health 14 poison 0", state(host));
		Dungeon.keys(host, "DPAD_UP", "DPAD_DOWN");
		assertEquals("-1,0 health 11 poison 0", state(host));
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void poisonCostsHealthUntilTheAntidoteAndMushroomsFeedAndBendTheView() {
		Items.AllItems.clear(); // the catalog loads afresh, so the seed picks the same mushrooms
		Tools.setupRandomSeed(3); // the first mushroom on the map is then a brown cap
		GameHost host = Dungeon.enter();
		Dungeon.keys(host, "DPAD_LEFT", "DPAD_UP", "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP");
		// moldy poison 6 less the knight's poison resistance 2, one point spent on this step
		assertEquals("-4,0 health 14 poison 3;leather vest 1", state(host));
		Dungeon.keys(host, "BUTTON_A", "DPAD_UP");
		assertEquals("-5,0 health 12 poison 2;leather vest 1;cheese 6", state(host));
		Dungeon.keys(host, "BUTTON_A", "DPAD_UP"); // the antidote cures on the step that finds it
		assertEquals("-6,0 health 11 poison 0;leather vest 1;cheese 6", state(host));
		Object camera = Dungeon.field(host.view, "m_Camera");
		assertEquals(90f, (Float) Dungeon.field(camera, "m_FovDegrees"), 0f);

		Dungeon.keys(host, "BUTTON_A", "DPAD_UP", "DPAD_UP"); // odorless poison, then the brown cap
		assertEquals("-8,0 health 7 poison 0;leather vest 1;cheese 6", state(host));
		assertEquals(6 + 5, host.player().m_RemainingFoodPoints);
		assertTrue(host.player().m_MushRoomTimer_Lights > 0);
		// the knight's mushroom resistance (-1) lengthens every vision, the field of view bends too
		assertNotEquals(90f, (Float) Dungeon.field(camera, "m_FovDegrees"), 0f);
		GameStartTest.assertNoErrorLogged();
	}
}
