/*
 * Checks that map audio follows the player's position: an ambient loop and the music channel
 * start, stop, loop and change volume as the player walks into and out of their ranges. D-pad keys
 * move the player, the media players are read by reflection from the activity's media manager, and
 * Dungeon.untilTheMusicLoops waits until the music player loops.
 */
package com.pelmera.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.pelmera.tools.MediaManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MapAudioTest {

	@After
	public void leave() {
		Dungeon.leave();
	}

	@Test
	public void musicAndAmbientSoundFollowThePlayer() throws InterruptedException {
		GameHost host = Dungeon.enter();
		// (-1,0) lies 4 from the dripping water at (-5,0), range 5, and 3.2 from the music at (0,-3), range 6
		Dungeon.keys(host, "DPAD_LEFT", "DPAD_UP");
		List<?> channels = (List<?>) Dungeon.field(Dungeon.field(host.activity, "m_MediaManager"), "m_MediaPlayerLayer");
		// The ambient player is the channel whose index is recorded in the map's second audio
		// entry.
		MediaPlayer ambient = (MediaPlayer) channels.get(host.map().m_MapLogic.m_Audios.get(1).media_player_id);
		MediaPlayer music = (MediaPlayer) channels.get(MediaManager.MUSIC_CHANNEL);
		assertTrue(ambient != music && ambient.isPlaying() && ambient.isLooping());
		// Volume falls off linearly with distance and is then scaled: at distance 4 in range 5, (5
		// - 4) / 5 = 0.2, and 0.2 * 0.6 = 0.12.
		assertEquals((5 - 4) / 5f * 0.6f, shadowOf(ambient).getLeftVolume(), 1e-4f);
		assertSame(music, Dungeon.untilTheMusicLoops(host));
		assertTrue(music.isPlaying() && music.isLooping());
		assertEquals((5 - 4) / 5f * 0.6f, shadowOf(ambient).getLeftVolume(), 1e-4f);

		host.key("DPAD_DOWN"); // back at the start: 5 from the water, 3 from the music
		// Distance 5 equals the water's range, which counts as out of range.
		assertFalse(ambient.isPlaying());
		assertTrue(music.isPlaying());
		// At distance 3 in range 6: 0.4 * (6 - 3) / 6 * 0.8 = 0.16.
		assertEquals(0.4f * (6 - 3) / 6f * 0.8f, shadowOf(music).getLeftVolume(), 1e-4f);
		GameStartTest.assertNoErrorLogged();
	}

	@Test
	public void reenteringTheRangeOfALoopingSongWhileItPlaysMakesItLoopAgain() throws InterruptedException {
		GameHost host = Dungeon.enter();
		MediaPlayer music = Dungeon.untilTheMusicLoops(host);
		TreasureTest.walkToChest(host, 3); // (0,3) lies 6 from the music at (0,-3), range 6
		// At exactly the range edge the song keeps playing but stops looping; one step back inside
		// restores looping.
		assertFalse(music.isLooping());
		host.key("DPAD_DOWN");
		assertTrue(music.isPlaying() && music.isLooping());
	}
}
