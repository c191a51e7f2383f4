/*
 * Checks that AchievmentsStorage saves achievements into shared preferences as a count plus
 * numbered entries, and that a storage built later loads them back. It covers refused and allowed
 * duplicates, a reset that clears the stored entries, and opening the store when the platform
 * refuses world-readable preferences.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AchievmentsStorageTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** As the game starts it: its preferences file, the count key and the prefix of the entries. */
	private AchievmentsStorage start() {
		// Each call builds a new storage, which loads what earlier ones saved, as on a fresh start
		// of the game.
		return new AchievmentsStorage(context, new LogOutput("com.pelmera.explore"), "achievements", "count", "achievement_");
	}

	@Test
	public void achievementsAreStoredAndLoadedOnTheNextStart() {
		AchievmentsStorage storage = start();
		assertTrue(storage.addAchievment("killed:dragon", false));
		assertTrue(storage.addAchievment("found:map", false));

		AchievmentsStorage next = start();
		assertEquals(Arrays.asList("killed:dragon", "found:map"), next.m_Achievments);
		SharedPreferences prefs = context.getSharedPreferences("achievements", Context.MODE_PRIVATE);
		assertEquals(2, prefs.getInt("count", 0));
		// Entries are numbered from 1, so the second is stored under achievement_2.
		assertEquals("found:map", prefs.getString("achievement_2", null));
	}

	@Test
	public void duplicatesNeedPermissionAndAResetEmptiesTheNextStart() {
		AchievmentsStorage storage = start();
		assertTrue(storage.addAchievment("found:map", false));
		// A duplicate is refused unless the second argument is true, in which case it is stored
		// again and the count becomes 2.
		assertFalse(storage.addAchievment("found:map", false));
		assertTrue(storage.addAchievment("found:map", true));
		assertEquals(2, start().getAchievmentsCount());

		// After the reset a new storage finds nothing, and adding starts the numbering over.
		storage.resetAndRemoveAllPreferences();
		assertEquals(0, start().getAchievmentsCount());
		assertTrue(storage.addAchievment("found:map", false));
		assertEquals(Arrays.asList("found:map"), start().m_Achievments);
	}

	@Test
	public void theStoreOpensOnPlatformsThatRefuseWorldReadableFiles() {
		int target = context.getApplicationInfo().targetSdkVersion;
		// Apps targeting N get a SecurityException for world-readable modes; the finally block
		// puts the target back so that other tests are not affected.
		context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		try {
			assertTrue(start().addAchievment("found:map", false));
		} finally {
			context.getApplicationInfo().targetSdkVersion = target;
		}
	}
}
