package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.pelmera.explore.GLStandIn;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private final LogOutput log = new LogOutput("com.pelmera.explore");
	private final GLStandIn glStandIn = new GLStandIn();

	/**
	 * Collects the shadow log messages under this test's tag that contain the given text, in the
	 * order they were logged.
	 */
	private static List<String> logged(String containing) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.pelmera.explore"))
			if (item.msg.contains(containing))
				lines.add(item.msg);
		return lines;
	}

	@Test
	public void frequentEventsRaiseTheActivityAndQuietLowersIt() {
		EventsPerMinuteMeasure events = new EventsPerMinuteMeasure(log, 0f, 25f, 40f, 10f);
		// Before any events, the activity starts at the middle, 0.5.
		assertEquals(0.5f, events.updateAveragedEvents_returnActivityPercentage(0f), 0.01f);
		int frame = 0;
		// An event every 30 frames at 60 frames per second is 2 per second, or 120 per minute,
		// kept up for 600 seconds.
		for (; frame < 60 * 600; frame++) { // two events a second for ten minutes at 60 frames a second
			if (frame % 30 == 0)
				events.doCountEvent(frame / 60f);
			events.updateAveragedEvents_returnActivityPercentage(frame / 60f);
		}
		// Ten busy minutes push the activity to the top of its range, 1.
		assertEquals(1f, events.getActivityPercentage(), 0f);
		// Ten more minutes with no events bring it down to 0.
		for (; frame < 60 * 1200; frame++)
			events.updateAveragedEvents_returnActivityPercentage(frame / 60f);
		assertEquals(0f, events.getActivityPercentage(), 0f);
	}

	@Test
	public void stopWatchLogsTheTimedSectionsLongestFirst() throws Exception {
		StopWatch watch = new StopWatch();
		for (int frame = 0; frame < 2; frame++) {
			watch.restartStoppedTime_Nano();
			Thread.sleep(10);
			// Each addStoppedTime records the time since the last mark under a name and a number,
			// which are 1 "gui" and 100 "map" here.
			watch.addStoppedTime("gui", 1);
			Thread.sleep(40);
			watch.addStoppedTime("map", 100);
		}
		watch.logStoppedTimes_resetStorage(log, "frame");
		List<String> lines = logged("StopWatch");
		assertEquals(3, lines.size());
		// Sections are listed longest first, so map at about 40 ms comes before gui at about 10
		// ms, each averaged over 2 frames.
		assertTrue(lines.get(0), lines.get(0).matches("\\[1\\] StopWatch AVG \\d+\\.\\dms FOR 100 map AT 2 times\\."));
		assertTrue(lines.get(1), lines.get(1).matches("\\[1\\] StopWatch AVG \\d+\\.\\dms FOR 1 gui AT 2 times\\."));
		assertTrue(lines.get(2), lines.get(2).matches("\\[1\\] StopWatch TOTAL \\d+\\.\\dms for frame"));
		// The two frames slept 2 × (10 + 40) = 100 ms, which is the minimum the watch can report.
		assertTrue(watch.getElapsedMilliSeconds() >= 100);
		watch.logStoppedTimes_resetStorage(log, "idle"); // nothing timed since the last log
		// logStoppedTimes_resetStorage cleared the stored times, so only a total of 0.0 ms remains
		// to log.
		assertEquals("[1] StopWatch TOTAL 0.0ms for idle", logged("StopWatch").get(3));
	}

	@Test
	public void fpsMeasureKeepsGameTimeAndLogsEachPeriod() throws Exception {
		// The argument 0.05 seconds is the logging period, so a run of 10 frames of about 10 ms
		// each should log at least once.
		FpsMeasure fps = new FpsMeasure(0.05f);
		int logs = 0;
		for (int frame = 0; frame < 10; frame++) {
			Thread.sleep(10);
			// update_BeginOfFrame returns the frame time in seconds, which is at least the 10 ms
			// slept.
			assertTrue(fps.update_BeginOfFrame(log) >= 0.01f);
			logs += fps.areStatsOutputedToLog() ? 1 : 0;
		}
		assertTrue(fps.getGameTimeSeconds() >= 0.1f);
		// Each frame that reports a log output must match exactly one FpsMeasure line.
		assertEquals(logs, logged("FpsMeasure").size());
		assertTrue(logs >= 1);
		// Frames of a little over 10 ms give close to 100 fps, so 20 is a loose lower bound.
		assertTrue(fps.getAveragedFps() > 20f);
	}

	@Test
	public void drawStatisticsCountEachFrame() {
		DrawStatistics statistics = new DrawStatistics();
		statistics.resetForNewFrame();
		// A draw call with 0 vertices counts as a draw call but not as a real draw.
		statistics.addDrawCall(0);
		statistics.addDrawCall(36);
		// addLight returns the index of the light within the frame, starting from 0.
		assertEquals(0, statistics.addLight());
		assertEquals(1, statistics.addLight());
		assertEquals(2, statistics.drawCalls);
		assertEquals(1, statistics.realDraws);
		assertEquals(36, statistics.verticesDrawn);
		statistics.resetForNewFrame();
		// The reset starts light numbering again at 0 and counts one more frame.
		assertEquals(0, statistics.addLight());
		assertEquals(2, statistics.frames);
	}

	private PhoneAbilities phoneAbilities(String customTrigger) {
		PhoneAbilities abilities = new PhoneAbilities(log, 2);
		abilities.determineGLabilities(glStandIn.gl, 1280, 720, customTrigger);
		return abilities;
	}

	@Test
	public void phoneAbilitiesComeFromTheGlContext() throws Exception {
		PhoneAbilities abilities = phoneAbilities("");
		assertTrue(abilities.isSupported(PhoneAbilities.ABILITY_CONVERT_TEXTURES_16BIT));
		assertTrue(abilities.isSupported(PhoneAbilities.ABILITY_TEXTURE_POINTSPRITES));
		assertFalse(abilities.isSupported(PhoneAbilities.ABILITY_VBO_GL11)); // "GL stand-in" is no 1.1 version
		assertEquals(GLStandIn.MAX_TEXTURE_SIZE, abilities.checkMinMaxValue(4096, PhoneAbilities.MINMAX_TEXTURESIZE));
		// A request of 1 is raised to the minimum of 2.
		assertEquals(2, abilities.checkMinMaxValue(1, PhoneAbilities.MINMAX_TEXTURESIZE));
		// The smaller view side of 1280 × 720 is 720.
		assertEquals(720, abilities.getViewSmallerSize());
		String gl = abilities.getAbilityStrings(2, true);
		assertTrue(gl, gl.startsWith("View Width: 1280 Height: 720\nOpenGL ES API: 1.0 available\n"));
		assertTrue(gl, gl.contains("\nGL Renderer: GL stand-in\n"));
	}

	@Test
	public void aSoftwareRendererLosesPointSpritesAndUnknownIdsAreRefused() throws Exception {
		// The "PixelFlinger" trigger marks a software renderer, which turns point sprites off.
		PhoneAbilities abilities = phoneAbilities("PixelFlinger");
		assertFalse(abilities.isSupported(PhoneAbilities.ABILITY_TEXTURE_POINTSPRITES));
		// The aliased point size is capped at 6 for this renderer.
		assertEquals(6, abilities.checkMinMaxValue(64, PhoneAbilities.MINMAX_ALIASED_POINT_SIZE));
		try {
			// The first id past the last known ability throws.
			abilities.isSupported(PhoneAbilities.ABILITY_DRIPFX_LOAD_FROM_RES + 1);
			fail("an ability beyond the list");
		} catch (Exception expected) {
		}
		try {
			// A negative min/max id throws as well.
			abilities.checkMinMaxValue(1, -1);
			fail("a negative id");
		} catch (Exception expected) {
		}
	}

	@Test
	public void storedLogLinesAndErrorsAreMailedWhenLeaving() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Creating the ErrorOutput with an activity makes errors appear as toasts.
		new ErrorOutput(activity, log, "com.pelmera.explore");
		// Storing is switched on before the lines are logged, so that they are kept for the mail.
		log.storeLogLines_sendEmailWhenLeaving();
		log.log(1, "level loaded");
		// The repeated line is merged into one stored line that carries a repeat count.
		log.log(1, "level loaded");
		log.error("Loader", "map missing", new FileNotFoundException("map.txt"));
		// The toast joins the source and the message with a space, then adds ":" and the
		// exception's toString.
		assertEquals("Loader map missing:java.io.FileNotFoundException: map.txt", ShadowToast.getTextOfLatestToast());

		// The mail is started through a chooser, and the ACTION_SEND intent sits in the chooser's
		// EXTRA_INTENT.
		log.openEmailIntent_toSendStoredLogLines(activity);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("debug-info for explore", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("4 lines LogOutput for App: com.pelmera.explore (Log Level: 1)\n"));
		assertTrue(text, text.contains("\nlevel loaded (LOGGED 2 TIMES)\n"));
		assertTrue(text, text.contains("\nERROROUTPUT: Loader map missing\nException: java.io.FileNotFoundException: map.txt\n"));
		new ErrorOutput(null, (LogOutput) null, null); // as the game has it: no toast context (the fields are static)
	}

	@Test
	public void levelsAndCategoriesDecideWhatIsLogged() {
		log.log(1, "shown");
		// The current level starts at 1, so a level 2 line is dropped.
		log.log(2, "too detailed");
		assertEquals("shown", log.getLatestLogLine());
		log.setCategoryLogLevel("ai", 1);
		log.log("ai", "thinking");
		// The category level of 1 also drops the level 2 line, so the latest line is still "[ai]
		// thinking".
		log.log("ai", 2, "thinking hard");
		assertEquals("[ai] thinking", log.getLatestLogLine());
		log.setCurrentLogLevel(2);
		log.log("ai", 2, "thinking hard");
		assertEquals("[ai] thinking hard", log.getLatestLogLine());
		log.setCurrentLogLevel(0);
		// Setting the current level to 0 silences category lines too, so "quiet" is not stored.
		log.log("ai", "quiet");
		assertEquals("[ai] thinking hard", log.getLatestLogLine());
	}

	@Test
	public void simpleDrawDrawsALineAsDots() throws Exception {
		SimpleDraw draw = new SimpleDraw(log, phoneAbilities(""));
		// A 5-unit line is drawn as 10 dots of radius 0.5 spaced 0.5 apart, from x = 0 to 4.5, all
		// in a single glDrawElements call.
		draw.drawLine(glStandIn.gl, new Vector3D(0, 0, 0), new Vector3D(5, 0, 0));
		assertEquals(1, glStandIn.count("glDrawElements"));
		assertEquals(10, logged("] dot ").size());
		assertEquals("dot x:4.5, y:0.0, z:0.0 radius0.5", log.getLatestLogLine());
	}

	@Test
	public void stateManagerSkipsRedundantColourStateChanges() {
		SimpleStateManager state = new SimpleStateManager();
		// No client-state call is made, so the colour array counts as already enabled when the
		// manager is new.
		state.enableVerticesSuplyColors(glStandIn.gl);
		assertEquals(0, glStandIn.count("glEnableClientState"));
		state.disableVerticesSuplyColors(glStandIn.gl, new ColorFloats(1f, 1f, 1f, 1f));
		// Disabling again with the same colour makes neither a second disable nor a second
		// glColor4f.
		state.disableVerticesSuplyColors(glStandIn.gl, new ColorFloats(1f, 1f, 1f, 1f));
		assertEquals(1, glStandIn.count("glDisableClientState"));
		assertEquals(1, glStandIn.count("glColor4f"));
		// A different colour is still set while the array stays disabled.
		state.disableVerticesSuplyColors(glStandIn.gl, new ColorFloats(1f, 0f, 0f, 1f));
		assertEquals(2, glStandIn.count("glColor4f"));
		state.enableVerticesSuplyColors(glStandIn.gl);
		assertEquals(1, glStandIn.count("glEnableClientState"));
	}
}
