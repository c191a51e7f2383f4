package com.pelmera.explore;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the game under Robolectric as its Android host. Each line on standard input is
 * a key (Android's key name without KEYCODE_, e.g. DPAD_UP, BUTTON_A, BACK) or a touch
 * ("tap X Y" in pixels); a few frames are drawn after each. The log goes to standard output,
 * with a line on the player and what the screen shows after each input; end of input ends the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Play {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Play.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		GameHost host = new GameHost().start();
		System.out.println(host.status());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].isEmpty())
					continue;
				if (words[0].equals("tap"))
					host.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
				else
					host.key(words[0].toUpperCase());
			} catch (RuntimeException e) {
				System.out.println("not understood: " + line + " (" + e.getMessage() + ")");
			}
			host.frames(5);
			System.out.println(host.status());
		}
		host.controller.pause().stop().destroy();
	}
}
