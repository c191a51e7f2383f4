package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TreasureTest {

	/** The reels are static: none may spin on from one game into the next. */
	@Before
	public void stopReels() {
		Items.TreasureSlots.clear();
	}

	@After
	public void leave() {
		Dungeon.leave();
	}

	/** Walks south from the start over the crystal to the chest at (0,z). */
	static void walkToChest(GameHost host, int z) {
		Dungeon.keys(host, "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_UP", "BUTTON_A");
		for (int step = 2; step <= z; step++)
			Dungeon.keys(host, "DPAD_UP", "BUTTON_A");
	}

	@Test
	public void aChestOpenToTheLockPickingSpinsAReelThatHandsOutItsItem() throws InterruptedException {
		GameHost host = Dungeon.enter();
		Item chest = host.map().m_MapLogic.getField(0, 2).item;
		walkToChest(host, 2); // the tiny chest: lock level 1, the knight's lock picking 1
		assertEquals(1, Items.TreasureSlots.size());
		Items.TreasureSlot reel = Items.TreasureSlots.get(0);
		assertTrue(Dungeon.sounds(host).contains("sound/treasure/treasure_chest_tiny_3sec.ogg"));
		for (int frame = 0; frame < 500 && !Items.TreasureSlots.isEmpty(); frame++) {
			Thread.sleep(20); // the reel slows down over real frame time
			host.frames(1);
		}
		assertTrue(Items.TreasureSlots.isEmpty());
		Item won = reel.item_list.get((int) reel.current_index);
		assertSame(won.type.equals("none") ? chest : won, host.player().m_ItemHistory.lastElement());
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void aChestLockedAboveTheLockPickingIsPutBackForAThiefToOpen() {
		GameHost knight = Dungeon.enter();
		walkToChest(knight, 2);
		knight.key("DPAD_UP"); // the small chest: lock level 2
		assertTrue(Dungeon.message(knight).contains("lock level 2.\nYour lock picking is only 1."));
		assertEquals("small", knight.map().m_MapLogic.getField(0, 3).item.name);
		assertEquals(1, Items.TreasureSlots.size());
		Items.TreasureSlots.clear();

		GameHost thief = Dungeon.start();
		thief.tapGui(16, 11.9f); // Choose Class
		thief.tapGui(15.75f, 15.5f); // Knight becomes Thief, lock picking 4
		thief.tapGui(26, 1); // Play
		walkToChest(thief, 3);
		assertNull(thief.map().m_MapLogic.getField(0, 3).item);
		assertEquals(1 + 2, Items.TreasureSlots.size());
	}
}
