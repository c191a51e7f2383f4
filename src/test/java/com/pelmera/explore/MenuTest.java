/*
 * Walks the main menu by taps and gamepad keys: How To Play, the More Games & Credits submenu with
 * its outgoing intents and credits pages, the controls cycle, and Quit. Slots are counted up from
 * the bottom of the menu, so each tap at x 16 selects one button. Intents are checked through the
 * shadow activity, and labels are read by reflection.
 */
package com.pelmera.explore;

import static com.pelmera.explore.Dungeon.field;
import static com.pelmera.explore.Dungeon.label;
import static com.pelmera.explore.Dungeon.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MenuTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	private static Intent started(GameHost host) {
		// Each button fires one intent, so the next started activity identifies what the last tap
		// did.
		return Shadows.shadowOf(host.activity).getNextStartedActivity();
	}

	@Test
	public void mainMenuHelpMoreMenuControlsAndQuit() {
		GameHost host = Dungeon.start();
		GuiMain gui = host.gui();
		Object messageBox = field(gui.guiMessages, "m_MessageBox");

		host.tapGui(16, slot(3)); // How To Play
		assertTrue(label(messageBox).startsWith("How To Play:"));
		assertFalse(gui.isMainMenuVisible());
		host.key("BUTTON_A");
		assertTrue(gui.isMainMenuVisible());

		host.tapGui(16, slot(2)); // More Games & Credits
		// Expected prefixes of the data URIs, in order from slot 5 downward; the null entry is the
		// mail button, which sends a chooser wrapping a SEND intent instead of a VIEW intent.
		String[] links = {"market://search?q=pub:", "http://www.facebook.com/", "https://twitter.com/intent/tweet?",
				null, "http://www.examplegames.example/"};
		for (int i = 0; i < links.length; i++) {
			host.tapGui(16, slot(5 - i));
			Intent intent = started(host);
			if (links[i] == null) { // Mail Your Friends
				assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
				Intent mail = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, mail.getAction());
				assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Amber Dungeons"));
			} else {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				assertTrue(intent.getDataString(), intent.getDataString().startsWith(links[i]));
			}
		}
		host.tapGui(16, slot(0)); // Credits: one message page per entry, then the main menu again
		String[] credits = host.activity.getResources().getStringArray(R.array.credits);
		for (String page : credits) {
			assertTrue(gui.guiMessages.isMessageBoxVisible());
			String shown = label(messageBox).trim();
			// Only the text after the last line break of each credits entry is compared with the
			// shown label.
			assertEquals(page.substring(page.lastIndexOf('\n')), shown.substring(shown.lastIndexOf('\n')));
			host.key("BUTTON_A");
		}
		assertTrue(gui.isMainMenuVisible());

		// The fifth child of the main menu group is the controls button, whose label changes with
		// each tap.
		Object controls = ((List<?>) field(field(gui, "m_GuiGroupMainMenu"), "m_Children")).get(4);
		String[] cycle = {"Virtual Gamepad Small", "Touch Outer Edges", "Gamepad Only", "Virtual Gamepad Large"};
		for (String configuration : cycle) {
			// Each tap on slot 1 moves on to the next configuration in this order.
			host.tapGui(16, slot(1));
			assertEquals("Controls: " + configuration, label(controls));
		}

		assertFalse(host.activity.isFinishing());
		// On the main menu, slot 0 is Quit, which finishes the activity.
		host.tapGui(16, slot(0));
		assertTrue(host.activity.isFinishing());
		GameStartTest.assertNoErrorLogged();
	}
}
