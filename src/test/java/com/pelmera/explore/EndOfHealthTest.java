/*
 * Tests what happens when health runs out: food eaten at zero, a revive statue, the undead
 * endurance skill, poison and acid taking health below zero, then the game-over message and the
 * main menu offering Restart Game and Submit Highscore. Further tests follow the highscore link
 * opened with a stored player id and a restart onto a fresh map. The helpers step the player back
 * and forth by one cell and set health to 1 so a single step takes the last point.
 */
package com.pelmera.explore;

import static com.pelmera.explore.Dungeon.closeMessages;
import static com.pelmera.explore.Dungeon.field;
import static com.pelmera.explore.Dungeon.label;
import static com.pelmera.explore.Dungeon.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelmera.tools.Tools;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class EndOfHealthTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	/** Steps back and forth, first south: between the start and the crystal or the emptied cell north. */
	static void steps(GameHost host, int count) {
		// Even steps go down and odd steps up, so an even count ends where it began and an odd
		// count ends one cell south of it.
		for (int i = 0; i < count; i++)
			host.key(i % 2 == 0 ? "DPAD_DOWN" : "DPAD_UP");
	}

	/** The last step at one health point, onto the crystal south of the start; then the messages are closed. */
	static void dieAtTheStart(GameHost host) {
		// With one point left, the single step south takes health to zero.
		host.player().m_HealthPoints = 1;
		host.key("DPAD_DOWN");
		assertNotNull(host.gui().guiInventory.m_PlayerIsDead);
		closeMessages(host);
	}

	/**
	 * Gives the Intent of the next activity the game asked to start, or null when it started none.
	 */
	private static Intent started(GameHost host) {
		return Shadows.shadowOf(host.activity).getNextStartedActivity();
	}

	@Test
	public void foodIsEatenAtZeroThenTheGameIsOverAndTheMenuOffersRestartAndSubmit() {
		GameHost host = Dungeon.enter();
		host.key("DPAD_UP"); // bread
		steps(host, 19);
		// One point per step: 20 less the first step and 19 more reaches 0, where the bread's 5
		// points are eaten, leaving 5 and an empty inventory.
		assertEquals(5, host.player().m_HealthPoints);
		assertTrue(host.gui().guiInventory.m_Inventory.isEmpty());
		assertNull(host.gui().guiInventory.m_PlayerIsDead);

		// Five more steps take the 5 points back to 0, and with no food left the player dies.
		steps(host, 5);
		assertEquals(0, host.player().m_HealthPoints);
		assertNotNull(host.gui().guiInventory.m_PlayerIsDead);
		String gameOver = host.activity.getString(R.string.message_game_over).trim();
		Object messageBox = field(host.gui().guiMessages, "m_MessageBox");
		// The game-over page can come after pages queued earlier, so each page shown is compared
		// by its first ten characters before BUTTON_A closes it; the loop stops after ten presses.
		boolean shown = false; // after the pages queued on the way
		for (int i = 0; i < 10 && host.gui().guiMessages.isMessageBoxVisible(); i++) {
			shown |= label(messageBox).startsWith(gameOver.substring(0, 10));
			host.key("BUTTON_A");
		}
		assertTrue(shown);
		assertTrue(host.gui().isMainMenuVisible());
		assertEquals("Restart Game", label(field(host.gui(), "m_ButtonPlay")));
		assertEquals("Submit Highscore", label(field(host.gui(), "m_ButtonTopAction")));
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void closingHowToPlayAfterTheGameIsOverLeavesTheMainMenuOpen() {
		GameHost host = Dungeon.enter();
		dieAtTheStart(host);
		assertTrue(host.gui().isMainMenuVisible());
		host.tapGui(16, slot(3)); // "How To Play"
		assertTrue(host.gui().guiMessages.isMessageBoxVisible());
		host.key("BUTTON_A");
		assertTrue(host.gui().isMainMenuVisible());
	}

	@Test
	public void atZeroFoodIsEatenBeforeTheReviveStatue() {
		GameHost host = Dungeon.enter();
		host.key("DPAD_UP"); // bread
		// Bread and statue are both carried, so the order in which they are used can be seen.
		host.gui().guiInventory.addItemToInventory(new Item(Items.AllItems.get("revive").get(0))); // statue, 10
		host.player().m_HealthPoints = 1;
		steps(host, 1);
		// One step from 1 reaches 0 and the bread is eaten first, giving 5.
		assertEquals(5, host.player().m_HealthPoints);
		steps(host, 5);
		// Five more steps reach 0 again, and only now does the statue give its 10 points.
		assertEquals(10, host.player().m_HealthPoints);
		assertTrue(host.gui().guiInventory.m_Inventory.isEmpty());
		assertNull(host.gui().guiInventory.m_PlayerIsDead);
	}

	@Test
	public void undeadEnduranceGivesItsStepsOnce() {
		GameHost host = ClassesAndSkillsTest.playingAs(3); // Shaman: undead endurance 4
		host.player().m_HealthPoints = 1;
		// One step from 1 reaches 0 and the skill adds 4; four more reach 0 again, and as the
		// skill gives its steps once, the game ends.
		steps(host, 1);
		assertEquals(4, host.player().m_HealthPoints);
		steps(host, 4);
		assertEquals(0, host.player().m_HealthPoints);
		assertNotNull(host.gui().guiInventory.m_PlayerIsDead);
	}

	@Test
	public void poisonTakingTheLastPointBelowZeroEndsTheGame() {
		GameHost host = Dungeon.enter();
		host.player().m_HealthPoints = 1;
		host.player().m_Poison = 3;
		host.key("DPAD_DOWN");
		// The step and the poison take health from 1 to -1; below zero also ends the game.
		assertEquals(-1, host.player().m_HealthPoints);
		assertNotNull(host.gui().guiInventory.m_PlayerIsDead);
	}

	@Test
	public void foodIsEatenWhenDoubleAcidTakesHealthBelowZero() throws Exception {
		GameHost host = Dungeon.enter();
		host.gui().guiInventory.addItemToInventory(new Item(Items.AllItems.get("food").get(0))); // bread, 5
		Object thickSkin = ((List<?>) field(host.gui().guiSkills, "m_Skills")).get(3);
		Field level = thickSkin.getClass().getDeclaredField("current_selection");
		level.setAccessible(true);
		level.setInt(thickSkin, 0); // thick skin -2: acid does double damage when the roll is above 0.5
		assertEquals(-2, host.gui().guiSkills.getCurrentSkillValue("thick skin"));
		host.player().m_HealthPoints = 2;
		host.key("DPAD_LEFT");
		Tools.setupRandomSeed(4); // the next rolls are 0.73, 0.91, 0.92
		host.key("DPAD_UP"); // acid at (-1,0): the step takes 1, the acid 2
		// Health 2 less the step's 1 and the acid's 2 is -1; the bread's 5 then gives 4.
		assertEquals(4, host.player().m_HealthPoints);
		assertTrue(host.gui().guiInventory.m_Inventory.isEmpty());
		assertNull(host.gui().guiInventory.m_PlayerIsDead);
	}

	@Test
	public void submitHighscoreStoresAPlayerIdAndOpensTheScoresPage() throws Exception {
		GameHost host = Dungeon.enter();
		dieAtTheStart(host);
		host.tapGui(16, slot(5)); // Submit Highscore

		// The player id is kept in the shared preferences under "PID" and must be 24 characters
		// long.
		String id = host.activity.getSharedPreferences("com.pelmera.explore", Context.MODE_PRIVATE).getString("PID", "");
		assertEquals(24, id.length());
		Uri page = started(host).getData();
		assertEquals("http://www.scores.example/scores/submit.php?g=exp&p=" + id + "&h=" + page.getQueryParameter("h"),
				page.toString());
		// The h parameter is URL-safe Base64 of deflated text, inflated here into a buffer of 1000
		// bytes.
		byte[] deflated = Base64.getUrlDecoder().decode(page.getQueryParameter("h"));
		Inflater inflater = new Inflater();
		inflater.setInput(deflated);
		byte[] scores = new byte[1000];
		String sent = new String(scores, 0, inflater.inflate(scores));
		assertTrue(sent, sent.startsWith("exp[") && sent.endsWith(id + "}0zz0zz0zz1"));
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void aStoredPlayerIdIsKeptAndEachGameOverIsSubmittedOnce() {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("com.pelmera.explore", Context.MODE_PRIVATE);
		preferences.edit().putString("PID", "kept-player-id").commit();
		GameHost host = Dungeon.enter();
		dieAtTheStart(host);
		host.tapGui(16, slot(5));
		assertEquals("kept-player-id", started(host).getData().getQueryParameter("p"));
		host.tapGui(16, slot(5));
		// A second tap for the same game over starts no activity.
		assertNull(started(host));
		// A player id already stored is used as it is and not replaced.
		assertEquals("kept-player-id", preferences.getString("PID", ""));
	}

	@Test
	public void restartGameAfterDeathStartsAFreshGameOnAFreshMap() {
		GameHost host = Dungeon.enter();
		host.key("DPAD_UP"); // bread
		host.player().m_HealthPoints = 1;
		steps(host, 6); // the bread's 5 points and one more
		closeMessages(host);
		host.tapGui(16, slot(4)); // Restart Game

		Player player = host.player();
		// A fresh game is back at 20 health with no steps made.
		assertEquals(20, player.m_HealthPoints);
		assertEquals(0, player.m_FieldStepsMade);
		assertNull(host.gui().guiInventory.m_PlayerIsDead);
		assertTrue(host.gui().guiInventory.m_Inventory.isEmpty());
		assertEquals("Start Playing", label(field(host.gui(), "m_ButtonPlay")));
		host.tapGui(16, slot(4));
		host.key("DPAD_UP");
		// One step north costs a point and finds bread again in the same cell, so the map was laid
		// out afresh.
		assertEquals(19, host.player().m_HealthPoints);
		assertEquals("bread", host.gui().guiInventory.m_Inventory.get(0).name);
		GameStartTest.assertNoErrorLogged();
	}
}
