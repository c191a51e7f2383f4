package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.pelmera.tools.GuiButton;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ShopTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	static final float BUY_X = 22.25f, SELL_X = 25.75f, EXIT_X = 29.1f, BUTTONS_Y = 3f;

	/** Taps the shop's goods with this index (GuiMain's addShopItem order, five a row). */
	static void tapGoods(GameHost host, int index) {
		host.tapGui(7.75f + (index % 5) * 3.9f, 11.475f - (index / 5) * 3.9f);
	}

	/** Walks south onto the store at (0,7), then lets the reel of the chest passed on the way hand out its item. */
	static void walkToTheStore(GameHost host) throws InterruptedException {
		for (int i = 0; i < 7; i++)
			host.key("DPAD_DOWN");
		for (int i = 0; i < 200 && !Items.TreasureSlots.isEmpty(); i++) {
			Thread.sleep(50);
			host.frames(1);
		}
		assertTrue(host.gui().guiShop.isShopMenuVisible());
	}

	/** Which of the goods and the Buy, Sell and Exit buttons have the focus (blink). */
	private static String focus(GameHost host) {
		GuiShop shop = host.gui().guiShop;
		String focus = "";
		for (Object entry : (Iterable<?>) Dungeon.field(shop, "m_ShopItems"))
			if (((GuiButton) Dungeon.field(entry, "button")).isBlinkingActive())
				focus += ((Item) Dungeon.field(entry, "item")).name + ";";
		for (String button : new String[] {"Buy", "Sell", "Exit"})
			if (((GuiButton) Dungeon.field(shop, "m_" + button + "Button")).isBlinkingActive())
				focus += button + ";";
		return focus;
	}

	private static int count(GameHost host, String name) {
		int n = 0;
		for (Item item : host.gui().guiInventory.m_Inventory)
			n += item.name.equals(name) ? 1 : 0;
		return n;
	}

	@Test
	public void aStoreCellOpensTheShopWhereCoinsBuyAndSellGoods() throws Exception {
		GameHost host = Dungeon.enter();
		for (int i = 0; i < 4; i++)
			host.key("DPAD_UP"); // bread, copper 1, silver 3, cheap gold 5
		for (int i = 0; i < 4; i++)
			host.key("DPAD_DOWN");
		walkToTheStore(host);
		Player player = host.player();
		int coins = player.m_CommonsOwned;
		assertTrue(coins >= 9);
		int armors = count(host, "plate armor");

		tapGoods(host, 0); // plate armor: buy 7, sell 6
		host.tapGui(BUY_X, BUTTONS_Y);
		assertEquals(coins - 7, player.m_CommonsOwned);
		assertEquals(armors + 1, count(host, "plate armor"));
		host.tapGui(SELL_X, BUTTONS_Y);
		assertEquals(coins - 1, player.m_CommonsOwned);
		assertEquals(armors, count(host, "plate armor"));
		host.tapGui(EXIT_X, BUTTONS_Y);
		assertFalse(host.gui().guiShop.isShopMenuVisible());
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void buyAndSellBeforeAnyGoodsAreChosenDoNothing() throws Exception {
		GameHost host = Dungeon.enter();
		walkToTheStore(host);
		host.player().m_CommonsOwned = 50;
		int owned = host.gui().guiInventory.m_Inventory.size();
		host.tapGui(BUY_X, BUTTONS_Y);
		host.tapGui(SELL_X, BUTTONS_Y);
		assertEquals(50, host.player().m_CommonsOwned);
		assertEquals(owned, host.gui().guiInventory.m_Inventory.size());
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void oneThingAtATimeHasTheFocus() throws Exception {
		GameHost host = Dungeon.enter();
		walkToTheStore(host);
		host.player().m_CommonsOwned = 50;
		Dungeon.keys(host, "DPAD_LEFT", "BUTTON_A", "DPAD_UP"); // plate armor, Buy, back up to the goods
		assertEquals("plate armor;", focus(host));
		Dungeon.keys(host, "BUTTON_A"); // Buy
		tapGoods(host, 2); // bread, which the shop does not buy back
		assertEquals("bread;", focus(host));
		Dungeon.keys(host, "BUTTON_A", "DPAD_RIGHT", "DPAD_LEFT"); // Buy, Exit past the hidden Sell, back
		assertEquals("Buy;", focus(host));
		host.key("BUTTON_A");
		assertEquals(25, host.player().m_CommonsOwned);
		assertEquals("Buy;", focus(host));
	}

	@Test
	public void tooFewCoinsBuyNothingAndGoodsNotOwnedSellForNothing() throws Exception {
		GameHost host = Dungeon.enter();
		walkToTheStore(host);
		host.player().m_CommonsOwned = 6;
		int owned = host.gui().guiInventory.m_Inventory.size();
		tapGoods(host, 0); // plate armor for 7
		host.tapGui(BUY_X, BUTTONS_Y);
		tapGoods(host, 4); // strong antidote, sells for 15
		host.tapGui(SELL_X, BUTTONS_Y);
		assertEquals(6, host.player().m_CommonsOwned);
		assertEquals(owned, host.gui().guiInventory.m_Inventory.size());
		host.tapGui(EXIT_X, BUTTONS_Y);
	}

	@Test
	public void eachBoughtGoodIsANewItemWithTheClassBonusOnce() throws Exception {
		GameHost host = ClassesAndSkillsTest.playingAs(2); // Monk: health per food +1
		walkToTheStore(host);
		host.player().m_CommonsOwned = 50;
		tapGoods(host, 2); // bread (5) for 25
		host.tapGui(BUY_X, BUTTONS_Y);
		host.tapGui(BUY_X, BUTTONS_Y);
		assertEquals(0, host.player().m_CommonsOwned);
		List<Item> inventory = host.gui().guiInventory.m_Inventory;
		Item first = inventory.get(inventory.size() - 2), second = inventory.get(inventory.size() - 1);
		assertNotSame(first, second);
		assertEquals(6, first.value);
		assertEquals(6, second.value);
		assertEquals(5, Items.AllItems.get("food").get(0).value);
		host.tapGui(EXIT_X, BUTTONS_Y);
	}

	@Test
	public void theShopIsPlayedWithKeys() throws Exception {
		GameHost host = Dungeon.enter();
		walkToTheStore(host);
		Player player = host.player();
		player.m_CommonsOwned = 10;
		int armors = count(host, "plate armor");
		host.key("DPAD_LEFT"); // the first key selects the first goods, plate armor for 7
		host.key("BUTTON_A"); // focus to Buy
		host.key("BUTTON_A");
		assertEquals(3, player.m_CommonsOwned);
		assertEquals(armors + 1, count(host, "plate armor"));
		host.key("BUTTON_B"); // back to the goods
		host.key("BUTTON_B"); // focus to Exit
		host.key("BUTTON_A");
		assertFalse(host.gui().guiShop.isShopMenuVisible());
	}
}
