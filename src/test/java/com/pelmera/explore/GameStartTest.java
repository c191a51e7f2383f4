/*
 * Checks that a fresh start opens the main menu, loads at least the listed number of items for
 * each type, and builds the map with two uncommons and two audios. It also checks that a frame
 * issues draw calls, that no error was logged, and that every id in R names its own resource.
 */
package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameStartTest {

	/**
	 * Fails on any log entry at Log.ERROR or above; the other tests call it once their play is
	 * done.
	 */
	static void assertNoErrorLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue("error logged: " + item.msg + " " + item.throwable, item.type < Log.ERROR);
	}

	@Test
	public void runLoadsTheGameAndOpensTheMainMenu() {
		GameHost host = Dungeon.start();

		assertTrue(host.gui().isMainMenuVisible());
		String[] types = {"none", "food", "common", "mushroom", "armor", "antidote", "axe", "revive", "rare", "uncommon"};
		// The least count for each type in types, position by position.
		int[] least = {1, 6, 3, 8, 6, 2, 1, 1, 1, 1};
		for (int i = 0; i < types.length; i++)
			assertTrue(types[i], Items.AllItems.get(types[i]).size() >= least[i]);
		MapLogic map = host.map().m_MapLogic;
		assertNotNull(map.m_Map);
		assertEquals(2, map.m_UncommonsCount);
		assertEquals(2, map.m_Audios.size());
		assertNotNull(map.getField(0, 0).floor);

		// Draw calls are counted before the frame, so any rise shows that the frame drew.
		int drawn = host.glStandIn.count("glDrawElements") + host.glStandIn.count("glDrawArrays");
		host.frames(1);
		assertTrue(host.glStandIn.count("glDrawElements") + host.glStandIn.count("glDrawArrays") > drawn);
		assertNoErrorLogged();
	}

	@Test
	public void everyIdOfRNamesItsResource() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// For each nested class of R, each field's name must be its resource's entry name and the
		// class's name its type name.
		for (Class<?> type : R.class.getClasses())
			for (Field id : type.getFields()) {
				assertEquals(id.getName(), resources.getResourceEntryName(id.getInt(null)));
				assertEquals(type.getSimpleName(), resources.getResourceTypeName(id.getInt(null)));
			}
	}
}
