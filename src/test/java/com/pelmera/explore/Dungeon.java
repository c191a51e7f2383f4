package com.pelmera.explore;

import android.media.MediaPlayer;

import com.pelmera.tools.GuiButton;
import com.pelmera.tools.MediaManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Plays the game in tests the way the start command does: start Run, close the main menu, send keys. */
final class Dungeon {

	private static final List<GameHost> started = new ArrayList<GameHost>();

	/** Centre height of a main menu slot (5 top .. 0 bottom); the buttons span x 10..22. */
	static float slot(int slot) {
		return 1.9f + 2.0f * slot;
	}

	/** Starts the game as a new process would: no reel, shop or skill selection left by an earlier test in this JVM. */
	static GameHost start() {
		Items.TreasureSlots.clear();
		try {
			for (Class<?> screen : new Class<?>[] {GuiShop.class, GuiSkills.class}) {
				Field selection = screen.getDeclaredField("m_Selection");
				selection.setAccessible(true);
				selection.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		GameHost host = new GameHost().start();
		started.add(host);
		return host;
	}

	static GameHost enter() {
		GameHost host = start();
		host.tapGui(16, slot(4)); // "Start Playing"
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

	/**
	 * Draws frames in real time until the music channel loops: the start's intro fades out over
	 * 2.5 s, then the dungeon theme loops. Gives the music channel's player.
	 */
	static MediaPlayer untilTheMusicLoops(GameHost host) throws InterruptedException {
		List<?> channels = (List<?>) field(field(host.activity, "m_MediaManager"), "m_MediaPlayerLayer");
		MediaPlayer music = (MediaPlayer) channels.get(MediaManager.MUSIC_CHANNEL);
		for (int frame = 0; frame < 300 && !music.isLooping(); frame++) {
			Thread.sleep(20);
			host.frames(1);
		}
		return music;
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
		return GameHost.field(owner, name);
	}
}
