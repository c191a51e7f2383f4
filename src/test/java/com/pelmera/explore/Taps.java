package com.pelmera.explore;

import com.pelmera.tools.GuiButton;

import java.util.List;

/** Shared steps of the menu, shop and end-of-health tests: where to tap and what a button shows. */
class Taps {

	/** Centre height of a main menu slot (5 top .. 0 bottom); the buttons span x 10..22. */
	static float slot(int slot) {
		return 1.9f + 2.0f * slot;
	}

	/** Starts the game as a new process would: no reel, shop or skill selection left by an earlier test in this JVM. */
	static GameHost start() {
		Items.TreasureSlots.clear();
		try {
			for (Class<?> screen : new Class<?>[] {GuiShop.class, GuiSkills.class}) {
				java.lang.reflect.Field selection = screen.getDeclaredField("m_Selection");
				selection.setAccessible(true);
				selection.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return new GameHost().start();
	}

	/** Starts the game and taps "Start Playing". */
	static GameHost playing() {
		GameHost host = start();
		host.tapGui(16, slot(4));
		return host;
	}

	/** Closes message pages with BUTTON_A until none is shown. */
	static void closeMessages(GameHost host) {
		for (int i = 0; i < 10 && host.gui().guiMessages.isMessageBoxVisible(); i++)
			host.key("BUTTON_A");
	}

	/** The text a GuiButton shows now. */
	static String label(Object button) {
		return (String) ((List<?>) field(button, "m_Texts")).get(((GuiButton) button).getCurrenTextIndex());
	}

	static Object field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		throw new IllegalArgumentException(name);
	}
}
