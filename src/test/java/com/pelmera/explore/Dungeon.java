package com.pelmera.explore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Plays the game in tests the way the start command does: start Run, close the main menu, send keys. */
final class Dungeon {

	private static final List<GameHost> started = new ArrayList<GameHost>();

	static GameHost start() {
		GameHost host = new GameHost().start();
		started.add(host);
		return host;
	}

	static GameHost enter() {
		GameHost host = start();
		host.tapGui(16, 9.9f); // "Start Playing"
		return host;
	}

	/**
	 * Pauses the games started, which releases their media (a music fade ends instead of running
	 * into the next test), and stops the treasure reels, which are static.
	 */
	static void leave() {
		for (GameHost host : started)
			host.controller.pause();
		started.clear();
		Items.TreasureSlots.clear();
	}

	static void keys(GameHost host, String... names) {
		for (String name : names)
			host.key(name);
	}

	/** The text of the message box on screen. */
	static String message(GameHost host) {
		return (String) field(field(field(host.gui().guiMessages, "m_MessageBox"), "m_Text"), "text");
	}

	/** The asset paths of the sound effects the game has loaded to play so far. */
	static Set<String> sounds(GameHost host) {
		Set<String> paths = new HashSet<String>();
		for (Object effect : (Iterable<?>) field(field(host.activity, "m_MediaManager"), "m_SoundEffects"))
			paths.add((String) field(effect, "filename"));
		return paths;
	}

	static Object field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		throw new IllegalArgumentException(name);
	}
}
