package com.pelmera.explore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the game under Robolectric as its Android host and draws about 60 frames a
 * second, as the GL thread does. Each line on standard input is a key (Android's key name
 * without KEYCODE_, e.g. DPAD_UP, BUTTON_A, BACK), a touch ("tap X Y" in pixels), "wait S"
 * (S seconds of frames), "pause" or "resume" (the activity leaves and comes back). The log goes
 * to standard output, with a line on the player and what the screen shows after each input once
 * a few frames have been drawn; end of input ends the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Play {

	private static final long FRAME_NANOS = 1_000_000_000L / 60;
	private static final String END_OF_INPUT = new String("end of input");

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Play.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		GameHost host = new GameHost().start();
		System.out.println(host.status());
		// Input is read on its own thread, so that frames go on while it waits for the next line.
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = input.readLine()) != null;)
					lines.add(line);
			} catch (IOException e) {
				System.out.println("input: " + e.getMessage());
			}
			lines.add(END_OF_INPUT);
		});
		reader.setDaemon(true);
		reader.start();

		boolean paused = false;
		boolean statusDue = false;
		int framesBeforeStatus = 0;
		long statusTime = 0;
		long nextFrame = System.nanoTime();
		while (true) {
			if (!statusDue) {
				String line = lines.poll();
				if (line == END_OF_INPUT)
					break;
				if (line != null && !line.trim().isEmpty()) {
					String[] words = line.trim().split("\\s+");
					statusDue = true;
					framesBeforeStatus = 5;
					statusTime = System.nanoTime();
					try {
						if (words[0].equals("tap"))
							host.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
						else if (words[0].equals("wait"))
							statusTime += (long) (Double.parseDouble(words[1]) * 1e9);
						else if (words[0].equals("pause")) {
							host.controller.pause();
							paused = true;
						} else if (words[0].equals("resume")) {
							host.resume();
							paused = false;
						} else
							host.key(words[0].toUpperCase());
					} catch (RuntimeException e) {
						System.out.println("not understood: " + line + " (" + e.getMessage() + ")");
					}
				}
			}
			if (!paused)
				host.frames(1);
			framesBeforeStatus--;
			if (statusDue && framesBeforeStatus <= 0 && System.nanoTime() >= statusTime) {
				System.out.println(host.status());
				statusDue = false;
			}
			nextFrame += FRAME_NANOS;
			long sleep = nextFrame - System.nanoTime();
			if (sleep > 0)
				Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
			else
				nextFrame = System.nanoTime();
		}
		if (!paused)
			host.controller.pause();
		host.controller.stop().destroy();
	}
}
