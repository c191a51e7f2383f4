/*
 * Places a sound source on the map that starts streaming music or ambient audio when the player
 * comes within range and stops it when the player leaves. On each update call the player's
 * distance is compared with range. The private started flag makes the start and stop branches run
 * once per crossing of the range boundary, while the volume adjustment repeats on every in-range
 * call. playStepSound separately picks a footstep effect from a floor texture name.
 */
package com.pelmera.explore;

import com.pelmera.tools.MediaManager;
import com.pelmera.tools.Tools;

@SuppressWarnings("unused")
public class MapAudio
{
	public int map_x = 0, map_z = 0;
	public String filename = "";
	public boolean music = false;
	public boolean loop = false;
	public boolean adjust = false;
	public int range = 0;
	public float volume = 0;

	public int media_player_id = 0;
	private boolean started = false;

	/**
	 * Reads the coordinates from parts[1] and parts[2] and the remaining values from even indices
	 * 4 to 14, so the line needs at least 15 fields. A boolean is true only for the text true,
	 * ignoring case. Volume is given in percent, so 80 becomes 0.8. The file name gains .ogg and a
	 * music/ or ambient/ folder.
	 */
	public MapAudio(String[] parts)
	{
		map_x = Integer.parseInt(parts[1]);
		map_z = Integer.parseInt(parts[2]);
		filename = parts[4] + ".ogg";
		music = Boolean.parseBoolean(parts[6]);
		loop = Boolean.parseBoolean(parts[8]);
		adjust = Boolean.parseBoolean(parts[10]);
		range = Integer.parseInt(parts[12]);
		volume = Integer.parseInt(parts[14]) / 100.0f;
		if (music) filename = "music/" + filename; else filename = "ambient/" + filename;
	}
	
	
	/**
	 * Uses straight-line distance on the x-z plane. With range 0 the test dist < range never
	 * holds, so the source never plays and the volume division is never reached.
	 */
	public void update(MediaManager mediaManager, int player_x, int player_z)
	{
		float dist_x = (player_x - map_x);
		float dist_z = (player_z - map_z);
		float dist = (float) Math.sqrt(dist_x * dist_x + dist_z * dist_z);
		
		if (dist < range)
		{
			if (started == false)
			{
				started = true;
				// Music plays on the fixed music channel with a 2.5 fade argument. Each ambient
				// sound gets the channel the media manager returns, kept in media_player_id for
				// later volume changes and stopping.
				if (music)
				{
					media_player_id = MediaManager.MUSIC_CHANNEL;
					mediaManager.setCurrentStreamedAmbientChannel(media_player_id);
					mediaManager.playStreamedMusic_useFadeVolumeFromMediaPlayer(filename, loop, 2.5f);
				}
				else
				{
					media_player_id = mediaManager.playStreamedAmbientOnNewChannel(filename, loop);
					// A music fade in progress acts on the current channel, so it goes back to music.
					mediaManager.setCurrentStreamedAmbientChannel(MediaManager.MUSIC_CHANNEL);
				}
				GameMainView.DebugLogOutput.log(2, "MapAudio.update() starting: " + filename + ", loop:" + loop + ", music:" + music + ", media_player_id:" + media_player_id);
			}
			if (started && adjust)
			{
				// Volume falls linearly from 1 at the source to 0 at the range edge. Music scales
				// that by 0.4 and clamps it to between 0.04 and 0.4, so it never goes silent while
				// in range; both kinds are then multiplied by the configured volume. Example:
				// range 10, distance 5 and volume 0.8 give 0.5 * 0.8 = 0.4 for ambient and 0.2 *
				// 0.8 = 0.16 for music.
				float current_volume = (range - dist) / range;
				if (music) current_volume = Tools.clamp(0.4f * current_volume, 0.04f, 0.4f);
				current_volume *= volume;
				mediaManager.setStreamedAmbientVolume(media_player_id, current_volume);
				GameMainView.DebugLogOutput.log(2, "MapAudio.update() " + filename + ", media_player_id:" + media_player_id + ", dist:" + dist + ", range:" + range + ", new current_volume:" + current_volume);
			}
		}
		else
		{
			// Leaving the range clears started, so re-entering starts the sound again.
			if (started)
			{
				started = false;
				// Music is not stopped; only looping is switched off on its channel. An ambient
				// sound is stopped by making its channel current for the stop call, after which
				// the music channel is made current again.
				if (music)
				{
					mediaManager.setStreamedAmbientLooping(media_player_id, false);
					GameMainView.DebugLogOutput.log(2, "MapAudio.update() removing loop for: " + filename + ", music:" + music + ", media_player_id:" + media_player_id);
				}
				else
				{
					mediaManager.setCurrentStreamedAmbientChannel(media_player_id);
					mediaManager.stopStreamedMusic_DelayedLoopsThread(true);
					mediaManager.setCurrentStreamedAmbientChannel(MediaManager.MUSIC_CHANNEL);
					GameMainView.DebugLogOutput.log(2, "MapAudio.update() stopping: " + filename + ", music:" + music + ", media_player_id:" + media_player_id);
				}
			}
		}
	}
	
	
	/**
	 * Every check runs independently, so a name that matches several patterns plays several
	 * sounds, and a name that matches none plays nothing. Matching is by substring, not by whole
	 * name.
	 */
	public static void playStepSound(MediaManager mediaManager, String floorTexture)
	{
		if (floorTexture.contains("lostgarden_A1")) mediaManager.playSoundEffect("steps/step_soft.ogg");
		if (floorTexture.contains("lostgarden_A2")) mediaManager.playSoundEffect("steps/step_soft.ogg");
		if (floorTexture.contains("lostgarden_A3")) mediaManager.playSoundEffect("steps/step_sand-on-stones_light.ogg");
		if (floorTexture.contains("lostgarden_A4")) mediaManager.playSoundEffect("steps/step_sand-on-stones_light.ogg");
		if (floorTexture.contains("lostgarden_B1")) mediaManager.playSoundEffect("steps/step_sand-on-stones_heavy.ogg");
		if (floorTexture.contains("lostgarden_B2")) mediaManager.playSoundEffect("steps/step_sand-on-stones_heavy.ogg");
		if (floorTexture.contains("lostgarden_B3")) mediaManager.playSoundEffect("steps/step_hard.ogg");
		if (floorTexture.contains("lostgarden_B4")) mediaManager.playSoundEffect("steps/step_hard.ogg");
		if (floorTexture.contains("lostgarden_C1")) mediaManager.playSoundEffect("steps/step_strange-light.ogg");
		if (floorTexture.contains("lostgarden_C2")) mediaManager.playSoundEffect("steps/step_strange-light.ogg");
		if (floorTexture.contains("lostgarden_C3")) mediaManager.playSoundEffect("steps/step_strange-light.ogg");
		if (floorTexture.contains("lostgarden_C4")) mediaManager.playSoundEffect("steps/step_sand-on-stones_heavy.ogg");
		if (floorTexture.contains("tilesmith")) mediaManager.playSoundEffect("steps/step_sand-on-stones_heavy.ogg");
		if (floorTexture.contains("texmaker_mix")) mediaManager.playSoundEffect("steps/step_metal.ogg");
		if (floorTexture.contains("texmaker_techy")) mediaManager.playSoundEffect("steps/step_metal.ogg");
		if (floorTexture.contains("texmaker_withered_1")) mediaManager.playSoundEffect("steps/step_sand-on-stones_heavy.ogg");
		if (floorTexture.contains("texmaker_withered_2")) mediaManager.playSoundEffect("steps/step_metal.ogg");
		if (floorTexture.contains("texmaker_withered_3")) mediaManager.playSoundEffect("steps/step_hard.ogg");
		if (floorTexture.contains("texmaker_withered_4")) mediaManager.playSoundEffect("steps/step_hard.ogg");
		if (floorTexture.contains("pixelwright_droidtemple")) mediaManager.playSoundEffect("steps/step_soft.ogg");
		if (floorTexture.contains("pixelwright_ivory-bright")) mediaManager.playSoundEffect("steps/step_soft.ogg");
		if (floorTexture.contains("pixelwright_ivory-dark")) mediaManager.playSoundEffect("steps/step_soft.ogg");
		if (floorTexture.contains("pixelwright_strange")) mediaManager.playSoundEffect("steps/step_soft.ogg");
	}

}
