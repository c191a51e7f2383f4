/*
 * Exercises the media manager under Robolectric, where every shadowed MediaPlayer reports a
 * two-second clip, and inspects the per-channel players by reading the manager's private player
 * vector through reflection. Each test drives the public API in the order a game would: start
 * music, open ambient channels, select a channel, fade, release and resume. It then asserts
 * playing, looping and left-volume state on the shadow players. Fades and delayed loops run on
 * background threads, so the tests poll with short sleeps under a time cap rather than asserting
 * at once. Several tests finish by checking that ShadowLog holds no error-level entry.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

	/**
	 * One log output shared by every manager built in this class, including the second manager in
	 * the layering test.
	 */
	private final LogOutput log = new LogOutput("com.pelmera.explore");
	private MediaManager media;

	@Before
	public void host() {
		// Each data source gets a duration of 2000 ms and no preparation delay, so shadow players
		// can start without real audio. It is set before the manager is built so that every player
		// the manager creates sees it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
		media = newMediaManager();
	}

	private MediaManager newMediaManager() {
		MediaManager manager = new MediaManager(RuntimeEnvironment.getApplication());
		manager.setLogOutput(log);
		return manager;
	}

	/**
	 * Reads the channel's player from the manager's private Vector. elementAt throws
	 * ArrayIndexOutOfBoundsException if that channel has not been created yet.
	 */
	@SuppressWarnings("unchecked")
	static MediaPlayer layer(MediaManager manager, int channel) throws Exception {
		Field layers = MediaManager.class.getDeclaredField("m_MediaPlayerLayer");
		layers.setAccessible(true);
		return ((Vector<MediaPlayer>) layers.get(manager)).elementAt(channel);
	}

	/**
	 * Fails on the first entry at Log.ERROR or above. ShadowLog.getLogs covers every tag logged so
	 * far in the test, not only this class's tag.
	 */
	static void assertNoErrorLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue("error logged: " + item.msg + " " + item.throwable, item.type < Log.ERROR);
	}

	@Test
	public void playsEffectsMusicAmbientChannelsAndLayersFadesAndFollowsTheEventRate() throws Exception {
		// A non-zero id means the effect loaded and started; the missing-file test shows 0 for
		// failure.
		assertNotEquals(0, media.playSoundEffect("heal_zisch.ogg"));

		media.playStreamedMusic("system/logo-intro_ouseau-me-frappe.ogg", false, 0f);
		MediaPlayer music = layer(media, MediaManager.MUSIC_CHANNEL);
		assertTrue(music.isPlaying());

		// The first ambient channel opened next to the music comes back as 1.
		int channel = media.playStreamedAmbientOnNewChannel("ambient/dripping_water.ogg", true);
		assertEquals(1, channel);
		media.setStreamedAmbientVolume(channel, 0.5f);
		MediaPlayer ambient = layer(media, channel);
		assertTrue(ambient.isPlaying() && ambient.isLooping());
		assertEquals(0.5f, shadowOf(ambient).getLeftVolume(), 0f);

		// back on the music channel, the intro fades out and the looping theme follows
		media.setCurrentStreamedAmbientChannel(MediaManager.MUSIC_CHANNEL);
		// The music channel is given 0.8 before the switch, while the ambient channel keeps its
		// 0.5.
		media.setStreamedAmbientVolume(MediaManager.MUSIC_CHANNEL, 0.8f);
		media.playStreamedMusic_useFadeVolumeFromMediaPlayer("music/dungeon_theme.ogg", true, 0.3f);
		// Polls every 50 ms, up to 5 s, for the fade thread to start the looping theme. The same
		// player object is reused, so the reference taken earlier sees the change.
		for (int waited = 0; !music.isLooping() && waited < 5000; waited += 50)
			Thread.sleep(50);
		assertTrue(music.isPlaying() && music.isLooping());
		// Replacing the music leaves the ambient channel playing.
		assertTrue(ambient.isPlaying());

		// 25 events a minute lie halfway between 10 and 40
		media.setupMusicVolumeControl_ByEventsFrequency(new EventsPerMinuteMeasure(log, 0f, 25f, 40f, 10f));
		// One event is counted at 1.0 s and the controller is updated at 2.0 s. The returned
		// fraction is also written to the music player's volume, which the second assertion
		// checks.
		media.doCountMusicVolumeControllingEvent(1.0f);
		float activity = media.updateMusicVolumeController_returnActivityPercentage(2.0f);
		assertEquals(0.5f, activity, 0.01f);
		assertEquals(activity, shadowOf(music).getLeftVolume(), 1e-6f);

		// A fresh manager, so its layers start at index 0 regardless of what media holds.
		MediaManager layered = newMediaManager();
		// Takes the same prefixed path that playStreamedMusic stores in m_CurrentSong for
		// music/dungeon_theme.ogg.
		layered.loadMultiMusicLoops("music/music/dungeon_theme.ogg");
		layered.loadMultiMusicLoops("music/ambient/dripping_water.ogg");
		layered.playMultiMusic();
		// Layers are indexed in load order, so 1 is the second loop loaded.
		layered.setMultiMusicVolume(1, 0.25f);
		assertTrue(layer(layered, 0).isPlaying() && layer(layered, 1).isLooping());
		assertEquals(0.25f, shadowOf(layer(layered, 1)).getLeftVolume(), 0f);

		media.release();
		layered.release();
		// The first manager's ambient player is stopped by its release.
		assertFalse(ambient.isPlaying());
		assertNoErrorLogged();
	}

	/**
	 * Channels 1 and 2 are opened in turn; once channel 1 is stopped, the next request gets 1
	 * again instead of 3, and channel 2 keeps playing throughout.
	 */
	@Test
	public void stoppedChannelsAreReusedAndResumeRestartsTheStoppedSong() throws Exception {
		media.playStreamedMusic("music/dungeon_theme.ogg", true, 0f);
		assertEquals(1, media.playStreamedAmbientOnNewChannel("ambient/dripping_water.ogg", true));
		assertEquals(2, media.playStreamedAmbientOnNewChannel("ambient/dripping_water.ogg", false));
		// the way the map stops an ambient sound: select its channel, then stop
		media.setCurrentStreamedAmbientChannel(1);
		media.stopStreamedMusic_DelayedLoopsThread(true);
		assertFalse(layer(media, 1).isPlaying());
		assertEquals(1, media.playStreamedAmbientOnNewChannel("ambient/dripping_water.ogg", true));
		assertTrue(layer(media, 1).isPlaying() && layer(media, 2).isPlaying());

		media.setCurrentStreamedAmbientChannel(MediaManager.MUSIC_CHANNEL);
		MediaPlayer music = layer(media, MediaManager.MUSIC_CHANNEL);
		assertTrue(music.isPlaying());
		// The player is stopped directly, bypassing the manager. onResume, with the music channel
		// selected, starts it again, looping as it was first requested.
		music.stop();
		media.onResume();
		assertTrue(music.isPlaying() && music.isLooping());
		assertNoErrorLogged();
	}

	@Test
	public void aReleasedSongPlaysAgainWhenAskedForOrOnResume() throws Exception {
		media.playStreamedMusic("music/dungeon_theme.ogg", true, 0f);
		media.playStreamedAmbientOnNewChannel("ambient/dripping_water.ogg", true); // as the map starts it
		media.setCurrentStreamedAmbientChannel(MediaManager.MUSIC_CHANNEL);
		media.onResume(); // as the activity starts, while the song plays
		media.release();
		// After release, onResume brings back the song kept in m_CurrentSong, which holds the path
		// with the added prefix.
		media.onResume();
		assertTrue(layer(media, MediaManager.MUSIC_CHANNEL).isPlaying());
		Field song = MediaManager.class.getDeclaredField("m_CurrentSong");
		song.setAccessible(true);
		assertEquals("music/music/dungeon_theme.ogg", song.get(media));
		media.release();
		// Asking for the song again after a release also starts a player.
		media.playStreamedMusic("music/dungeon_theme.ogg", true, 0f);
		assertTrue(layer(media, MediaManager.MUSIC_CHANNEL).isPlaying());
		media.release();
	}

	@Test
	public void aFadeAtZeroVolumeEndsAndTheNextSongStarts() throws Exception {
		media.playStreamedMusic("system/logo-intro_ouseau-me-frappe.ogg", false, 0f);
		MediaPlayer music = layer(media, MediaManager.MUSIC_CHANNEL);
		// With the channel volume at 0 there is nothing to fade, yet the next song must still
		// start; the loop waits up to 3 s.
		media.setStreamedAmbientVolume(MediaManager.MUSIC_CHANNEL, 0f);
		media.playStreamedMusic_useFadeVolumeFromMediaPlayer("music/dungeon_theme.ogg", true, 0.3f);
		for (int waited = 0; !music.isLooping() && waited < 3000; waited += 50)
			Thread.sleep(50);
		assertTrue(music.isPlaying() && music.isLooping());

		// the delayed loops fade from the stream volume: muted
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		media.playStreamedMusic_withDelayBetweenLoops("system/game-over_ksv1.ogg", 0.3f, 60, 0.5f, 0f);
		// The delayed-loop mode leaves the player not looping, so the wait ends when looping turns
		// off.
		for (int waited = 0; music.isLooping() && waited < 3000; waited += 50)
			Thread.sleep(50);
		assertTrue(music.isPlaying() && !music.isLooping());
		media.release();
	}

	@Test
	public void aRestartedDelayedLoopLeavesOnlyItsOwnThreadRunning() throws Exception {
		// Snapshot of the live threads before playback, so that threads the manager starts can be
		// told apart from others.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		media.playStreamedMusic("music/dungeon_theme.ogg", true, 0f);
		// the first loop still fades the theme out when the second one is asked for
		media.playStreamedMusic_withDelayBetweenLoops("system/game-over_ksv1.ogg", 0.5f, 60, 0.5f, 0f);
		media.playStreamedMusic_withDelayBetweenLoops("system/logo-intro_ouseau-me-frappe.ogg", 0.5f, 60, 0.5f, 0f);
		// After 1.5 s exactly one thread beyond the snapshot may remain for the two delayed-loop
		// requests.
		Thread.sleep(1500);
		Set<Thread> loops = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		loops.removeAll(before);
		assertEquals(1, loops.size());
		media.release();
	}

	@Test
	public void aMissingFileIsReportedAndPlaysNothing() throws Exception {
		// A missing effect returns 0, and its error mentions addSoundEffect().
		assertEquals(0, media.playSoundEffect("missing.ogg"));
		media.playStreamedMusic("missing.ogg", true, 0f);
		// Collects only error-level messages; the music error shows the "music/" prefix added to
		// the given name.
		String errors = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			errors += item.type == Log.ERROR ? item.msg + "\n" : "";
		assertTrue(errors, errors.contains("addSoundEffect()") && errors.contains("Can't play: music/missing.ogg"));
		// A good effect still loads afterwards, so the failure left the manager usable.
		assertNotEquals(0, media.playSoundEffect("heal_zisch.ogg"));
	}
}
