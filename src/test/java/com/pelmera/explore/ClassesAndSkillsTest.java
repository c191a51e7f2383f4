package com.pelmera.explore;

import static com.pelmera.explore.Dungeon.closeMessages;
import static com.pelmera.explore.Dungeon.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ClassesAndSkillsTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	static final float CLASS_X = 15.68f, CLASS_Y = 16.2f; // class name above the shield
	static final float UPGRADE_X = 23.25f, EXIT_X = 28.25f, BUTTONS_Y = 3f;
	static final float SHIELD_X = 15.7f, SHIELD_Y = 12.5f; // class shield, where no skill is

	/** Taps the skill icon with this index (in GuiMain's addSkill order) on the skills screen. */
	static void tapSkill(GameHost host, int index) {
		int place = index + (index + 3) / 6;
		host.tapGui(1.6f + (place % 7) * 4.1142855f + 1.28f, 5.657143f + (place / 7) * 3.0085714f + 1.28f);
	}

	/** Choose Class, the class name tapped the given times, then Play. */
	static GameHost playingAs(int classTaps) {
		GameHost host = Dungeon.start();
		host.tapGui(16, slot(5));
		for (int i = 0; i < classTaps; i++)
			host.tapGui(CLASS_X, CLASS_Y);
		host.tapGui(EXIT_X, BUTTONS_Y);
		return host;
	}

	/** Walks north to the rare at (0,-5) and closes the messages; the skills screen opens after them. */
	static void walkToTheRare(GameHost host) {
		for (int i = 0; i < 5; i++)
			host.key("DPAD_UP");
		closeMessages(host);
	}

	@Test
	public void classScreenSetsHealthAndSkillsAndARarePaysAnUpgrade() {
		GameHost host = Dungeon.start();
		GuiSkills skills = host.gui().guiSkills;
		host.tapGui(16, slot(5)); // Choose Class
		assertTrue(skills.isClassesMenuVisible());
		host.tapGui(CLASS_X, CLASS_Y); // Thief
		host.tapGui(CLASS_X, CLASS_Y); // Monk
		assertEquals(1, skills.getCurrentSkillValue("health per food"));
		assertEquals(2, skills.getCurrentSkillValue("lock picking"));
		host.tapGui(EXIT_X, BUTTONS_Y); // Play
		assertFalse(host.gui().isAnyMenuVisible());
		assertEquals(15, host.player().m_HealthPoints);

		walkToTheRare(host);
		assertEquals(1, host.player().m_RaresOwned);
		assertTrue(skills.isSkillsMenuVisible());
		tapSkill(host, 1); // health per food
		host.tapGui(UPGRADE_X, BUTTONS_Y);
		assertEquals(0, host.player().m_RaresOwned);
		assertEquals(2, skills.getCurrentSkillValue("health per food"));
		host.tapGui(EXIT_X, BUTTONS_Y);
		assertFalse(host.gui().isAnyMenuVisible());
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void onceInTheGameUpgradeWantsASkillAndNeitherShieldNorKeysChangeTheClass() {
		GameHost host = Dungeon.start();
		host.tapGui(16, slot(5)); // Choose Class
		host.key("DPAD_RIGHT"); // the focus on the class name
		host.tapGui(CLASS_X, CLASS_Y);
		host.tapGui(CLASS_X, CLASS_Y); // Monk: health per food 1
		host.tapGui(EXIT_X, BUTTONS_Y); // Play
		GuiSkills skills = host.gui().guiSkills;
		walkToTheRare(host);
		host.tapGui(UPGRADE_X, BUTTONS_Y); // no skill chosen yet
		assertEquals(1, host.player().m_RaresOwned);
		tapSkill(host, 1); // health per food
		host.tapGui(UPGRADE_X, BUTTONS_Y);
		assertEquals(2, skills.getCurrentSkillValue("health per food"));
		host.tapGui(SHIELD_X, SHIELD_Y);
		host.key("DPAD_RIGHT");
		assertEquals(2, skills.getCurrentSkillValue("health per food"));
		assertEquals(2, skills.getCurrentSkillValue("lock picking"));
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void classesAreChosenByKeysAndTheChoiceWraps() {
		GameHost host = Dungeon.start();
		host.key("DPAD_UP"); // from Start Playing to Choose Class
		host.key("BUTTON_A");
		assertTrue(host.gui().guiSkills.isClassesMenuVisible());
		host.key("DPAD_RIGHT"); // the first key only puts the focus on the class name
		host.key("DPAD_LEFT"); // Knight wraps round to Shaman
		host.key("BUTTON_A"); // focus to Play
		host.key("BUTTON_A");
		assertFalse(host.gui().isAnyMenuVisible());
		assertEquals(18, host.player().m_HealthPoints);
		assertEquals(4, host.gui().guiSkills.getCurrentSkillValue("undead endurance"));
	}

	@Test
	public void anUpgradeCostsOneRareAndStopsAtTheMaximumOrWithoutARare() {
		GameHost host = playingAs(0); // Knight
		GuiSkills skills = host.gui().guiSkills;
		host.player().m_RaresOwned = 2; // found before, plus the one on the way
		walkToTheRare(host);
		assertEquals(3, host.player().m_RaresOwned);

		tapSkill(host, 0); // starting food is fixed by the class: no upgrade offered
		host.tapGui(UPGRADE_X, BUTTONS_Y);
		assertEquals(24, skills.getCurrentSkillValue("starting food"));
		tapSkill(host, 2); // bargain: two upgrades reach its maximum, a third is not offered
		for (int i = 0; i < 3; i++)
			host.tapGui(UPGRADE_X, BUTTONS_Y);
		assertEquals(2, skills.getCurrentSkillValue("bargain"));
		assertEquals(1, host.player().m_RaresOwned);

		tapSkill(host, 7); // lock picking: the last rare pays one step, a second tap finds none
		host.tapGui(UPGRADE_X, BUTTONS_Y);
		host.tapGui(UPGRADE_X, BUTTONS_Y);
		assertEquals(2, skills.getCurrentSkillValue("lock picking"));
		assertEquals(0, host.player().m_RaresOwned);
		host.tapGui(EXIT_X, BUTTONS_Y);
		GameStartTest.assertNoErrorLogged();
	}
}
