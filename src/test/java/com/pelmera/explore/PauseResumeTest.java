/*
 * Checks that pausing the activity releases its sound pool and media player, and that resuming
 * reloads the GL textures and restores both the running game and the music. Pause and resume go
 * through the Robolectric controller inside GameHost, and the media manager's fields are read by
 * reflection before and after.
 */
package com.pelmera.explore;

import static com.pelmera.explore.Dungeon.field;
import static com.pelmera.explore.Dungeon.label;
import static com.pelmera.explore.Dungeon.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PauseResumeTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	@Test
	public void pauseReleasesTheMediaAndResumeReloadsTexturesAndGoesOn() {
		GameHost host = Dungeon.enter();
		host.key("DPAD_UP"); // bread, with a step sound
		Object media = field(host.activity, "m_MediaManager");
		assertNotNull(field(media, "m_SoundPool"));

		// After the pause, both the sound pool and the media player fields are null.
		host.controller.pause();
		assertNull(field(media, "m_SoundPool"));
		assertNull(field(media, "m_MediaPlayer"));

		// The new surface forces every texture to be uploaded again, so the next frame must add
		// glTexImage2D calls to the recorded count.
		host.resume(); // back again: the view gets a new surface, as after a lost GL context
		int uploads = host.glStandIn.count("glTexImage2D");
		host.frames(1);
		assertTrue(host.glStandIn.count("glTexImage2D") > uploads);

		Player player = host.player();
		// The game state outlives the pause: one step north costs one of 20 health, the bread
		// stays in the inventory, and the play button now reads Continue Playing.
		assertEquals(-1, player.map_pos_z);
		assertEquals(19, player.m_HealthPoints);
		assertEquals(1, host.gui().guiInventory.m_Inventory.size());
		assertEquals("Continue Playing", label(field(host.gui(), "m_ButtonPlay")));
		// Slot 4 is the play button, so the game goes on.
		host.tapGui(16, slot(4));
		host.key("DPAD_UP"); // copper, with a sound from a new sound pool
		assertEquals(1, player.m_CommonsOwned);
		// A pickup sound after the resume creates a sound pool again.
		assertNotNull(field(media, "m_SoundPool"));
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void theMusicThatPlayedBeforeThePausePlaysAgainAfterTheResume() throws InterruptedException {
		GameHost host = Dungeon.enter();
		Object media = field(host.activity, "m_MediaManager");
		host.key("DPAD_UP"); // the first step asks for the dungeon theme
		Dungeon.untilTheMusicLoops(host);
		host.controller.pause().resume();
		MediaPlayer music = (MediaPlayer) field(media, "m_MediaPlayer");
		assertTrue(music.isPlaying() && music.isLooping());
		// The song that was current before the pause is restarted, playing and looping.
		assertEquals("music/music/dungeon_theme.ogg", field(media, "m_CurrentSong"));
	}
}
