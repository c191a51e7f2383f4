/*
 * Draws single frames and compares the GL calls recorded by the host with the view's
 * DrawStatistics: the map drawn lit and fogged with the inventory and gamepad, the player
 * display's text, and a spinning treasure reel with its current item lit.
 */
package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelmera.tools.DrawStatistics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FrameTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	@Test
	public void eachFrameDrawsTheLitFoggedMapTheInventoryAndTheGamepad() {
		GameHost host = Dungeon.enter();
		Dungeon.keys(host, "DPAD_UP", "BUTTON_A"); // bread into the inventory
		DrawStatistics statistics = (DrawStatistics) Dungeon.field(host.view, "m_DrawStatistics");
		Item bread = host.gui().guiInventory.m_Inventory.get(0);
		float x = bread.screen_pos_x;
		// The counts are taken before the frame, so the difference covers just that frame's draw
		// calls.
		int draws = host.glStandIn.count("glDrawElements") + host.glStandIn.count("glDrawArrays");
		int fog = host.glStandIn.count("glFogf");
		host.frames(1);
		assertEquals(statistics.drawCalls, host.glStandIn.count("glDrawElements") + host.glStandIn.count("glDrawArrays") - draws);
		assertTrue(statistics.verticesDrawn > 0);
		assertTrue(statistics.usedLights > 0 && statistics.usedLights <= 8);
		assertTrue(host.glStandIn.count("glFogf") > fog);
		// A frame moves the bread's icon, so its x differs after one frame.
		assertNotEquals(x, bread.screen_pos_x, 0f); // the inventory icon glides to its slot
		int inGame = statistics.drawCalls;
		host.key("BACK"); // the main menu hides the gamepad, the player's icons and text
		// Opening the main menu hides three things, which is three draw calls fewer.
		assertEquals(inGame - 3, statistics.drawCalls);
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void thePlayerDisplayShowsHealthWithFoodAndTheCoinsToSpend() {
		GameHost host = Dungeon.enter();
		Dungeon.keys(host, "DPAD_UP", "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP"); // bread, copper, silver
		Object text = Dungeon.field(host.gui().guiPlayer, "m_GuiText");
		// Health is 20 less three steps plus the bread's 5; the coins are 1 copper and 3 silver.
		assertEquals("Health " + (17 + 5) + "\n\nCoins " + (1 + 3), Dungeon.field(text, "text"));
	}

	@Test
	public void aSpinningReelIsDrawnWithItsCurrentItemLit() {
		Items.TreasureSlots.clear();
		GameHost host = Dungeon.enter();
		TreasureTest.walkToChest(host, 2);
		Items.TreasureSlot reel = Items.TreasureSlots.get(0);
		host.frames(1);
		int current = (int) reel.current_index;
		// The current item's c1 is 1 and the next item's is 0, so only the current one is lit.
		assertEquals(1f, reel.item_list.get(current).c1, 0f);
		assertEquals(0f, reel.item_list.get(current + 1).c1, 0f);
		// The lit item is drawn a seventh of the screen height in size.
		assertEquals(GameHost.HEIGHT / 7, reel.item_list.get(current).screen_size, 0f);
	}
}
