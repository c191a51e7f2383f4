/*
 * Checks what happens to each kind of pickup met walking north from the start: food and gems go
 * into the inventory, while coins, rares and crosses only raise counters on the player. It also
 * checks that the message box announces each item type only the first time one is found, and that
 * a rare's message leads on to the skills screen.
 */
package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PickupsTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	/**
	 * Joins the item names in order, each followed by ';', so an empty inventory gives "".
	 */
	static String names(Vector<Item> inventory) {
		StringBuilder names = new StringBuilder();
		for (Item item : inventory)
			names.append(item.name).append(';');
		return names.toString();
	}

	@Test
	public void foodIsKeptCoinsAreCountedAndEachTypeIsAnnouncedOnce() {
		GameHost host = Dungeon.enter();
		GuiMain gui = host.gui();
		host.key("DPAD_UP"); // bread
		assertEquals("bread;", names(gui.guiInventory.m_Inventory));
		assertTrue(gui.guiMessages.isMessageBoxVisible());
		Dungeon.keys(host, "BUTTON_A", "DPAD_UP"); // copper, the first coin
		assertTrue(Dungeon.message(host).contains("copper"));
		// No message box opens for silver and cheap gold, because the common type was already
		// announced with copper.
		Dungeon.keys(host, "BUTTON_A", "DPAD_UP", "DPAD_UP"); // silver and cheap gold
		assertFalse(gui.guiMessages.isMessageBoxVisible());
		// Coins are counted, not kept: copper 1 + silver 3 + cheap gold 5 = 9.
		assertEquals(1 + 3 + 5, host.player().m_CommonsOwned);
		assertEquals("bread;", names(gui.guiInventory.m_Inventory));
		// m_DisplayedTypes has one key per type already announced.
		assertEquals(new HashSet<String>(Arrays.asList("food", "common")), gui.guiMessages.m_DisplayedTypes.keySet());
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void raresAndCrossesAreCountedWhileGemsAreKept() {
		GameHost host = Dungeon.enter();
		GuiMain gui = host.gui();
		// Bread, close, copper, close, silver, cheap gold, then the rare.
		Dungeon.keys(host, "DPAD_UP", "BUTTON_A", "DPAD_UP", "BUTTON_A", "DPAD_UP", "DPAD_UP", "DPAD_UP");
		assertEquals(1, host.player().m_RaresOwned);
		host.key("BUTTON_A"); // the rare's message closes onto the skills screen
		assertTrue(gui.guiSkills.isSkillsMenuVisible());
		// The Exit button of the skills screen.
		host.tapGui(26, 1); // Exit
		host.key("DPAD_UP"); // a cross
		assertEquals(1, host.player().m_UncommonsFound);
		// The message counts the crosses still left in the dungeon.
		assertTrue(Dungeon.message(host).endsWith("Still 1 crosses remain in this dungeon."));
		Dungeon.keys(host, "BUTTON_A", "BUTTON_A", "DPAD_UP"); // gems
		assertEquals("bread;gems;", names(gui.guiInventory.m_Inventory));
	}
}
