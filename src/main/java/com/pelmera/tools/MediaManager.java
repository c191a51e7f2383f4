package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Vector;

public class MediaManager {

	private AudioManager m_AudioManager = null;

	public MediaManager( Context context )
	{
		this.m_Context = context;
		m_AudioManager = (AudioManager) m_Context.getSystemService( Context.AUDIO_SERVICE );

		// Every layer starts at full volume; entry 0 becomes the fade volume in
		// playStreamedMusic_useFadeVolumeFromMediaPlayer.
		for (int i=0; i<m_MediaPlayerLayerVolume.length; i++)
			m_MediaPlayerLayerVolume[i] = 1.0f;
	}

	private				 	MediaPlayer m_MediaPlayer = null;
	public static int		MUSIC_CHANNEL = 0;
	private				 	 MediaPlayer m_MediaPlayer1 = null;
	private				 	 MediaPlayer m_MediaPlayer2 = null;
	private				 	 MediaPlayer m_MediaPlayer3 = null;
	/**
	 * Index into m_MediaPlayerLayer of the player m_MediaPlayer currently refers to; all music
	 * calls act on that layer.
	 */
	private int 			m_CurrentMediaPlayerObject = MUSIC_CHANNEL; //starts on the music channel
	private Vector<MediaPlayer> m_MediaPlayerLayer = new Vector<MediaPlayer>();
	public static final int	MAX_MULTI_LAYERS = 7;
	/**
	 * setStreamedAmbientVolume indexes this by channel id, so ids must stay below 35 (7 + 28).
	 */
	private float[]			m_MediaPlayerLayerVolume = new float[MAX_MULTI_LAYERS+28]; //spare entries for ambient channels beyond MAX_MULTI_LAYERS
	private int				m_MediaPlayerLayerCount = 0;
	private SoundPool m_SoundPool = null;

	private LogOutput DebugLogOutput = null;

	private Context m_Context = null;

	private Vector<SoundEffect> m_SoundEffects = new Vector<SoundEffect>();
	private boolean m_SoundsDisabled = false;
	private boolean m_MusicDisabled = false;
	private float m_EffectsVolume = 1;
	private float m_MusicVolume = 1;
	private boolean m_Fading = false;
	private float m_FadeVolume = 1;
	private String m_CurrentSong;
	private String m_NextSong = null;
	private boolean m_CurrentSongLooping = false;
	private EventsPerMinuteMeasure m_EventsPerMinuteMeasure = null;
	private boolean m_StreamedMusic_DelayedLoopsThread_CanRun = true;
	private boolean m_StreamedMusic_DelayedLoopsThread_Running = false;
	private volatile Thread m_StreamedMusic_DelayedLoopsThread = null; // the newest delayed-loop thread; older ones leave their loop
	private long m_LastStartTime_Seconds = 0;

	public void setLogOutput( LogOutput pDebugLogOutput )
	{
		DebugLogOutput = pDebugLogOutput;
	}

	private int addSoundEffect( String filename )
	{
		// -1 on failure, so callers treat any id at or below -1 as not loaded.
		int new_sound_id = -1;
		try{
			android.content.res.AssetFileDescriptor afd = m_Context.getAssets().openFd(filename);				
	        // load() returns at once while decoding continues, which is why playSoundEffect
	        // retries play().
	        new_sound_id = m_SoundPool.load( afd , 1 );
	        afd.close();
	        m_SoundEffects.add(new SoundEffect(filename, new_sound_id));

		} catch( Exception e )
		{
			new ErrorOutput( "MediaManager::addSoundEffect()", "Exception", e );
		}
		return new_sound_id;
	}
	
	private int findOrAddSoundEffect( String filename )
	{
		int i, size, sound_id;
		sound_id = -1;
		size = m_SoundEffects.size();
		for ( i = 0; i < size; i++ )
		{
			// Each name is stored once, so at most one entry matches.
			if ( m_SoundEffects.get(i).filename.equals( filename ) )
				sound_id =m_SoundEffects.get(i).sound_id;
		}
		// Each asset path is loaded once; later calls reuse the cached id.
		if ( sound_id == -1)
			sound_id = addSoundEffect( filename );
			
		return sound_id;
	}
	
	/**
	 * The filename is used as the asset path as given; playSoundEffect adds "sound/" before
	 * calling this.
	 */
	public int prepareSoundEffect( String filename )
	{
		int sound_id = -1;

		if ( !m_SoundsDisabled )
		{
			// An empty name returns -1 without creating the pool.
			if (filename.length() <= 0)
				return sound_id;
			
			// Created on first use; up to 4 effects play at once on the music stream.
			if ( m_SoundPool == null )
				m_SoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			
			sound_id = findOrAddSoundEffect(filename);
		}
		return sound_id;
	}

	private float prepareVolume()
	{
		float streamVolumeCurrent = (float) m_AudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		float streamVolumeMax = (float) m_AudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		
		// For example, stream volume 5 of 15 with effects volume 0.6 gives 0.333 × 0.6 = 0.2.
		float volume = streamVolumeCurrent / streamVolumeMax;
		volume *=  m_EffectsVolume;

		return volume;
	}
	
	public void stopSoundEffeect(int playSoundEffect_returned_streamID)
	{
		try {
			// Zero is skipped because play() returns 0 when it fails.
			if ( (!m_SoundsDisabled) && (m_SoundPool != null) && (playSoundEffect_returned_streamID != 0) )
			{
				m_SoundPool.stop(playSoundEffect_returned_streamID);
			}
		} catch( Exception e )
		{
			new ErrorOutput( "MediaManager::stopSoundEffeect()", "Exception", e );
		}
	}
	
	
	/**
	 * Plays the sound effect whose filename is stored in a string resource.
	 * @param res_strings_id string resource holding the filename
	 * @return 0 if failed or sound effects has been disabled.
	 */
	public int playSoundEffect( int res_strings_id )
	{
		return playSoundEffect(res_strings_id, 1.0f );
	}

	/**
	 * @param filename should include extension and is relative to the "sound/" assets folder
	 * @return 0 if failed or sound effects has been disabled.
	 */
	public int playSoundEffect( String filename )
	{
		return playSoundEffect(filename, 1.0f );
	}
	
	/**
	 * Plays the sound effect whose filename is stored in a string resource.
	 * @param res_strings_id string resource holding the filename
	 * @return 0 if failed or sound effects has been disabled.
	 */
	public int playSoundEffect( int res_strings_id, float pitch_half_to_double )
	{
		return playSoundEffect(m_Context.getString(res_strings_id), pitch_half_to_double);
	}

	/**
	 * @param filename looks for the sound effect in "sound/"
	 * @param pitch_half_to_double playback rate, clamped to 0.5 (one octave down) ... 2.0 (one octave up).
	 * @return 0 on failure
	 */
	public int playSoundEffect( String filename, float pitch_half_to_double )
	{
		int streamID = 0;
		try {
			if ( m_SoundsDisabled || (filename.length() <= 0) )
				return streamID;

			filename = "sound/"+filename;
			int sound_id = prepareSoundEffect(filename);
			// prepareSoundEffect returns -1 when loading failed or effects are disabled.
			if ( sound_id <= -1)
				return streamID; //sound could not be loaded or sound effects are disabled, streamID is still 0.

			float volume = prepareVolume();
			
			int milliSecondsTime=0;	
			//SoundPool.play returns 0 while the sound is still loading, so retry for up to 4 seconds
			do {
				if(m_SoundPool != null)
				{
					// For example, 3.0 becomes 2.0 and 0.2 becomes 0.5.
					pitch_half_to_double = Tools.clamp(pitch_half_to_double, 0.5f, 2.0f);
					streamID = m_SoundPool.play(sound_id, volume, volume, 1, 0, pitch_half_to_double);
				}
				else
				{
					// If the pool is gone, the loop ends at once and -1 is returned.
					streamID = -1;
				}
				if (streamID == 0)
				{
					Thread.sleep(100);
					milliSecondsTime += 100;
					if(milliSecondsTime > 4000)
						throw new Exception("Couldn't SoundPool.play soundId" + sound_id + ", waited 4 seconds. See Log for status");
				}
			} while (streamID == 0);

		} catch( Exception e )
		{
			new ErrorOutput( "MediaManager::playSoundEffect()", "Exception", e );
		}
		return streamID;
	}

	/**
	 * Restarts the current song if it is not playing.
	 */
	public void onResume()
	{
		try {

			// setLogOutput must have been called before this and before playStreamedMusic.
			DebugLogOutput.log( 2, "MediaManager.onResume() current song:"+m_CurrentSong );
			
			if ( (m_CurrentSong != null) && (m_CurrentSong.length() > 0) )
			{
				String play_now = m_CurrentSong;

				if ( play_now.startsWith("music/") )
				{
					// Strips the prefix because playStreamedMusic adds "music/" again.
					play_now = play_now.substring(6);
				}
				
				// Only restarts if nothing is playing, so the fade argument never starts a fade
				// thread here.
				if ((m_MediaPlayer == null) || (!m_MediaPlayer.isPlaying()))
				{
					//m_CurrentSong is cleared so playStreamedMusic() does not skip it as the song already set.
					m_CurrentSong = null;
					playStreamedMusic ( play_now, m_CurrentSongLooping, 1.0f );
				}
			}
		}
		catch( Exception e )
		{
			DebugLogOutput.error( "MediaManager", "onResume() trying to play streamed music song: " + m_CurrentSong, e );
		}
	}

	public int playStreamedAmbientOnNewChannel( String filename, boolean loop )
	{
		// Assumes index 0 already holds the music player. If the list is empty, the new player
		// lands at index 0 and the channel is not switched.
		int media_player_id = 1; //index 0 is already taken by the current music channel.
		for ( ; media_player_id < m_MediaPlayerLayer.size() ; media_player_id ++ )
		{
			//if already playing - skip the current layer
			if ( !m_MediaPlayerLayer.elementAt(media_player_id).isPlaying() )
			{
				break;
			}
		}
		if ( media_player_id >= m_MediaPlayerLayer.size() )
			m_MediaPlayerLayer. add( new MediaPlayer() ); //prepare a new playlayer :-)

		// The ambient stream does not become the song that onResume plays again.
		String music_song = m_CurrentSong;
		boolean music_looping = m_CurrentSongLooping;
		setCurrentStreamedAmbientChannel( media_player_id );
		// A zero fade means no fade thread is started; a stopped layer is started at once.
		playStreamedMusic( filename, loop, 0f );
		m_CurrentSong = music_song;
		m_CurrentSongLooping = music_looping;
		return m_CurrentMediaPlayerObject;
	}

	/**
	 * Changes the streamed player channel to play on and effect
	 * @param media_player_id
	 */
	public void setCurrentStreamedAmbientChannel( int media_player_id )
	{
		if ( media_player_id < m_MediaPlayerLayer.size() )
		{
			// Writes the current player back into its slot first, so the list keeps it when
			// m_MediaPlayer switches to another layer. Ids at or above the layer count are
			// ignored.
			m_MediaPlayerLayer.set(m_CurrentMediaPlayerObject, m_MediaPlayer);
			m_CurrentMediaPlayerObject = media_player_id;
			m_MediaPlayer = m_MediaPlayerLayer.elementAt( m_CurrentMediaPlayerObject );
		}
	}
	/**
	 * Plays the music file whose filename is stored in a string resource.
	 * @param res_strings_id string resource holding the filename
	 */
	public void playStreamedMusic( int res_strings_id, boolean loop, float fade_duration_seconds )
	{
		playStreamedMusic( m_Context.getString(res_strings_id), loop, fade_duration_seconds, (float)-1 );
	}

	/**
	 * @param filename should include extension and is relative to the "music/" assets folder
	 */
	public void playStreamedMusic( String filename, boolean loop, float fade_duration_seconds )
	{
		playStreamedMusic( filename, loop, fade_duration_seconds, (float)-1 );
	}
	public void playStreamedMusic_useFadeVolumeFromMediaPlayer( String filename, boolean loop, float fade_duration_seconds )
	{
		playStreamedMusic( filename, loop, fade_duration_seconds, m_MediaPlayerLayerVolume[MUSIC_CHANNEL] );
	}
	
	/**
	 * @param filename should include extension and is relative to the "music/" assets folder
	 * @param fade_duration_seconds if above 0, the currently playing music is faded out over this time before the new song starts.
	 * @param manual_fadeout_volume if 0 or above, used as the fade volume instead of the current stream volume.
	 */
	public void playStreamedMusic( String filename, boolean loop, float fade_duration_seconds, float manual_fadeout_volume )
	{
		DebugLogOutput.log(2, "playStreamedMusic:"+filename+" fade="+fade_duration_seconds);
		
		if (m_MusicDisabled)
			return;
		
		// Skips a song that is already current or queued while it plays; a playing one takes the
		// looping asked for. A stopped or released player with the same song is started again.
		if ( ( ("music/" + filename).equals(m_CurrentSong) || ("music/" + filename).equals(m_NextSong) ) &&
			 ( m_MediaPlayer != null && m_MediaPlayer.isPlaying() )		 )
		{
			if ( m_MediaPlayer != null )
				m_MediaPlayer.setLooping( loop );
			return;
		}
		
		if ( m_MediaPlayer == null )
		{
			//don't release first, will do that on release().

			m_MediaPlayer = new MediaPlayer(); //used as a default channel (m_MediaPlayer & m_MediaPlayerLayerVolume[MUSIC_CHANNEL]) for music stream
 
			// The first music player becomes layer 0, the music channel.
			if( m_MediaPlayerLayer.size() == 0 )
				m_MediaPlayerLayer. add( m_MediaPlayer );
			
			if ( manual_fadeout_volume >= 0)
				m_FadeVolume = Tools.clamp( manual_fadeout_volume, 0, 1 );
			else
			{	
				// Current stream volume as a fraction of its maximum, e.g. 9 of 15 gives 0.6. This
				// value scales the new song in prepareMusicStream.
				m_FadeVolume = ((float) m_AudioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / m_AudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ));
			}

			startMusicStream( m_MediaPlayer, "music/" + filename, loop, 1);
		} else {
			// Recorded before fading so that repeat calls for this song during the fade return at
			// the check above.
			m_NextSong = "music/" + filename;
						
			if ( manual_fadeout_volume >= 0)
				m_FadeVolume = Tools.clamp( manual_fadeout_volume, 0, 1 );
			else
			{	
				m_FadeVolume = ((float) m_AudioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / m_AudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ));
			}

			// A fade only runs over a playing song; otherwise the new song replaces it at once.
			if (fade_duration_seconds > 0 && m_MediaPlayer.isPlaying())
			{
				m_Fading = true;
				
				/*
				 * start a thread to do the fading from the current
				 * volume to volume 0, then start playing the new song
				 * once it reaches 0
				 */
				final float fade_volume = m_FadeVolume; // a later call may change m_FadeVolume before the thread runs
				Thread t = new Thread() {
					public void run() {
						int updates_per_second = 10;
						// The step size makes the fade take about fade_duration_seconds at 10
						// steps per second. For example, fade volume 0.6 over 3 s gives 0.6 / 3 /
						// 10 = 0.02 per 100 ms step, which is about 30 steps.
						float fade_increment = (fade_volume / fade_duration_seconds) / updates_per_second;
						for (float fade = fade_volume; fade > 0; fade -= fade_increment)
						{
							if (fade < 0) { fade = 0; }

							try	{
								if (m_MediaPlayer != null) {
									if (m_MediaPlayer.isPlaying()) {
										m_MediaPlayer.setVolume(m_MusicVolume * fade, m_MusicVolume * fade); //at current fade volume.
									}
									sleep(100);
								} else {
									break;
								}
							} catch( Exception e ) {
							}
						}
						
						m_Fading = false;
						// Runs on the fade thread once the volume reaches 0 or the player is gone.
						// If m_MediaPlayer became null, startMusicStream does nothing.
						startMusicStream( m_MediaPlayer, "music/" + filename, loop, 1);
					}
				};
				t.start();

			} else {
				startMusicStream( m_MediaPlayer, "music/" + filename, loop, 1 );
			}
		}
	}

	/**
	 * Plays the song without looping and, once it has stopped, restarts it when seconds_till_loop_restart have passed since the last start,
	 * each time with the volume reduced by volume_reduction_stepping, until the volume would fall below min_volume_to_stop_at.
	 * @param filename
	 * @param fade_duration_seconds if above 0, the currently playing music is faded out over this time before each start.
	 * @param seconds_till_loop_restart seconds between the starts of two loops
	 * @param volume_reduction_stepping subtracted from the volume factor on each restart.
	 * @param min_volume_to_stop_at once the volume factor falls below this, the thread-loop is stopped.
	 */
	public void playStreamedMusic_withDelayBetweenLoops(final String filename, final float fade_duration_seconds, final int seconds_till_loop_restart, final float volume_reduction_stepping, final float min_volume_to_stop_at) throws Exception
	{
		if (m_MusicDisabled)
			return;
		
		//In case we are currently playing the stream, make sure we stop the 
		//other parallel/concurrent older issued thread-loop of a playing stream.
		if (m_StreamedMusic_DelayedLoopsThread_Running)
		{
			// The old loop checks the flag every 500 ms, so the 1 s wait blocks this caller long
			// enough for it to leave. On exit it also sets the flag back to true, which the next
			// line repeats. An old thread still starting or fading, and so not yet marked running,
			// leaves its loop once the new thread below has replaced it.
			stopStreamedMusic_DelayedLoopsThread(false);
			Thread.sleep(1000);
		}
		
		m_StreamedMusic_DelayedLoopsThread_CanRun = true;
		m_LastStartTime_Seconds = 0;
		
		if ( ( ("music/" + filename).equals(m_CurrentSong) || ("music/" + filename).equals(m_NextSong) ) &&
			 ( m_MediaPlayer != null && m_MediaPlayer.isPlaying() )		 )
			return;
		
		/*
		 * start a thread that plays the song and restarts it
		 * with decreasing volume after each delay
		 */
		Thread t = new Thread() {

			/**
			 * Starts / Re-starts the playing of the stream without looping. Will fade-out any currently playing song first.
			 * @param current_volume_factor scales the volume of the stream for this start.
			 */
			private void startPlaying( float current_volume_factor )
			{
				// Taken before any fade-out, so the delay between loops counts from the start
				// request and includes fade time.
				m_LastStartTime_Seconds = System.currentTimeMillis() / 1000;
				
				if ( m_MediaPlayer == null )
				{
					//don't release first, will do that on release().

					m_MediaPlayer = new MediaPlayer(); //used as a default channel (m_MediaPlayer & m_MediaPlayerLayerVolume[MUSIC_CHANNEL]) for music stream
		 
					if( m_MediaPlayerLayer.size() == 0 )
						m_MediaPlayerLayer. add( m_MediaPlayer );
					
					m_FadeVolume = ((float) m_AudioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / m_AudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ));

					startMusicStream( m_MediaPlayer, "music/" + filename, false, current_volume_factor);
				} else {
					m_NextSong = "music/" + filename;
					
					m_FadeVolume = ((float) m_AudioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / m_AudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ));

					if (fade_duration_seconds > 0 && m_MediaPlayer.isPlaying())
					{
						int updates_per_second = 10;
						float fade_increment = (m_FadeVolume / fade_duration_seconds) / updates_per_second;
						for (float fade = m_FadeVolume; fade > 0; fade -= fade_increment)
						{
							if (fade < 0) { fade = 0; }

							try	{
								if (m_MediaPlayer != null) {
									if (m_MediaPlayer.isPlaying()) {
										m_MediaPlayer.setVolume(m_MusicVolume * fade, m_MusicVolume * fade); //at current fade volume.
									}
									sleep(100);
								} else {
									break;
								}
							} catch( Exception e ) {
							}
						}
						
						startMusicStream( m_MediaPlayer, "music/" + filename, false, current_volume_factor );

					} else {
						startMusicStream( m_MediaPlayer, "music/" + filename, false, current_volume_factor );
					}
				}
			}
			public void run() {
				// Any exception ends the loop without a log; the flags below are still reset.
				try	{

					long duration;
					float current_volume_factor = 1;

					//Initial/Start
					startPlaying( current_volume_factor );

					//Wait for stop, or a delay in between loops.
					while( m_StreamedMusic_DelayedLoopsThread_CanRun && m_StreamedMusic_DelayedLoopsThread == this)
					{
						// Becomes true only after the first startPlaying returns, which may
						// include a full fade.
						m_StreamedMusic_DelayedLoopsThread_Running = true;
						
						// if the media player has stopped after the last startPlaying(), restart it once the delay has passed, unless the volume has reached its minimum
						
						if ( (m_MediaPlayer == null) || (!m_MediaPlayer.isPlaying()) || (m_LastStartTime_Seconds == 0) )
						{
							long current_time_seconds = System.currentTimeMillis() / 1000;
							duration = current_time_seconds - m_LastStartTime_Seconds;
							
							DebugLogOutput.log(2, "MediaManager.playStreamedMusic_withDelayBetweenLoops() volume:"+current_volume_factor+", duration:"+duration+", last:"+m_LastStartTime_Seconds+", current:"+current_time_seconds);
							
							if ( duration >= seconds_till_loop_restart )
							{
								//Do Restart
								current_volume_factor -= volume_reduction_stepping;
								if ( current_volume_factor < min_volume_to_stop_at )
									break; //The loop has now "fully" played, at maximum volume-reduction.
								
								startPlaying( current_volume_factor );
							}
						}
						sleep(500);
					}
				} 
				catch( Exception e ) {
				}
				
				// A replaced thread leaves the flags to the thread that replaced it.
				if (m_StreamedMusic_DelayedLoopsThread == this)
				{
					m_StreamedMusic_DelayedLoopsThread_Running = false;
					m_StreamedMusic_DelayedLoopsThread_CanRun = true;
				}
			}
		};
		m_StreamedMusic_DelayedLoopsThread = t;
		t.start();
	
	}
	
	public void stopStreamedMusic_DelayedLoopsThread(boolean stop_music)
	{
		m_StreamedMusic_DelayedLoopsThread_CanRun = false;
		if (stop_music && m_MediaPlayer != null)
		{
			m_MediaPlayer.stop();
		}
	}
	
	public void stopStreamedAmbientChannel(int media_player_id)
	{
		if ( media_player_id < m_MediaPlayerLayer.size() )
		{
			m_MediaPlayerLayer.elementAt( media_player_id ).stop();
		}
	}
	
	/**
	 * Loads the asset into the media player without starting it.
	 *  
	 * @param mediaPlayer player to prepare
	 * @param filename asset path, e.g. "music/" + filename
	 * @param looping true=looping
	 * @param current_volume_factor In range [0, 1] (where 1 = same as current volume) and scaled
	 */
	private void prepareMusicStream( MediaPlayer mediaPlayer, String filename, boolean looping, float current_volume_factor )
	{
		if (mediaPlayer != null)
		{
			try
			{
				android.content.res.AssetFileDescriptor afd = m_Context.getAssets().openFd(filename);

				// Set only after the asset opened; onResume replays this path.
				m_CurrentSong = filename; //in case we wish to resume it
				m_CurrentSongLooping = looping;
				// reset() returns the player to the idle state, which setDataSource requires for
				// reuse.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				// prepare() is synchronous and blocks the calling thread until the stream is
				// ready.
				mediaPlayer.prepare();
				mediaPlayer.setLooping(looping);

				// For example, fade 0.6, music 0.5 and factor 0.75 give 0.6 × 0.5 × 0.75 = 0.225.
				mediaPlayer.setVolume(m_FadeVolume*m_MusicVolume*current_volume_factor, m_FadeVolume*m_MusicVolume*current_volume_factor);
				
			} catch( Exception e )
			{
				new ErrorOutput( "MediaManager::prepareMusicStream()", "Can't play: " + filename + ". Exception", e);
			}
		}
	}

	/**
	 * Prepares the asset in the media player and starts it.
	 *
	 * @param mediaPlayer player to play with
	 * @param filename asset path, e.g. "music/" + filename
	 * @param looping true=looping
	 * @param current_volume_factor In range [0, 1] (where 1 = same as current volume) and scaled
	 */
	private synchronized void startMusicStream( MediaPlayer mediaPlayer, String filename, boolean looping, float current_volume_factor )
	{
		if (mediaPlayer != null)
		{
			try
			{
				prepareMusicStream(mediaPlayer, filename, looping, current_volume_factor);
				
				mediaPlayer.start();
			} catch( Exception e )
			{
				new ErrorOutput( "MediaManager::startMusicStream()", "Can't play: "+filename+". Exception", e);
			}
		}
	}

	public void release()
	{
		// Stops the delayed-loop thread and the music first, so it does not restart a released
		// player.
		stopStreamedMusic_DelayedLoopsThread(true);

		if ( m_MediaPlayer != null)
		{
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
		if (m_MediaPlayer1 != null)
		{
			m_MediaPlayer1.release();
			m_MediaPlayer1 = null;
		}
		if (m_MediaPlayer2 != null)
		{
			m_MediaPlayer2.release();
			m_MediaPlayer2 = null;
		}
		if (m_MediaPlayer3 != null)
		{
			m_MediaPlayer3.release();
			m_MediaPlayer3 = null;
		}
		this.unloadMultiMusic();
		// A song queued before the release must not keep onResume from playing it again.
		m_NextSong = null;
		
		if ( m_SoundPool != null )
		{
			m_SoundPool.release();
			m_SoundPool = null;
			// Sound ids belong to the released pool, so the cache is cleared with it.
			m_SoundEffects.clear();
		}
	}
	
	/**
	 * Maps an asset path to the id its pool returned.
	 */
	private class SoundEffect
	{
		SoundEffect(String file_name, int sound_identifier )
		{
			filename=file_name;
			sound_id=sound_identifier;
		}
		String filename;
		int sound_id;
	}
	
	float getCurrentEffectsVolume()
	{
		return m_EffectsVolume;
	}

	/**
	 * Set the effects volume. 0.0f ... 1.0f
	 * It is applied to all sound effects.
	 * @param new_volume
	 */
	public void setEffectsVolume(float new_volume)
	{
		// For example, 1.4 becomes 1 and -0.2 becomes 0.
		if ( new_volume < 0 )
			new_volume = 0;
		else if ( new_volume>1 )
			new_volume = 1;
		
		m_EffectsVolume = new_volume;
	}

	/**
	 * Set the Music volume. 0.0f ... 1.0f
	 * Applied to the current music channel.
	 * @param new_volume
	 */
	public void setMusicVolume(float new_volume)
	{
		// The player gets m_MusicVolume as is, without the fade or activity factors, until the
		// next prepare or controller update.
		m_MusicVolume = Tools.clamp( new_volume ,0f,1f);
		if (m_MediaPlayer != null)
			m_MediaPlayer.setVolume( m_MusicVolume, m_MusicVolume );
	}

	/**
	 * Set the Music volume for a non-music channel. 0.0f ... 1.0f
	 * @param media_player_id - A value from playStreamedAmbientOnNewChannel() or setCurrentStreamedAmbientChannel()
	 */
	public void setStreamedAmbientVolume(int media_player_id, float new_volume)
	{
		if ( media_player_id < m_MediaPlayerLayer.size() )
		{
			new_volume = Tools.clamp( new_volume ,0f,1f);
			
			MediaPlayer mediaPlayer = m_MediaPlayerLayer.elementAt( media_player_id );
			mediaPlayer.setVolume( new_volume, new_volume );
			// Kept per channel; entry 0 feeds playStreamedMusic_useFadeVolumeFromMediaPlayer.
			m_MediaPlayerLayerVolume[media_player_id] = new_volume;
		}
	}
	/**
	 * Set the Music Looping of the current music channel.
	 * @param new_looping
	 */
	public void setMusicLooping(boolean new_looping)
	{
		if (m_MediaPlayer != null)
			m_MediaPlayer.setLooping( new_looping );
	}

	/**
	 * Set the Music Looping for a non-music channel.
	 * @param media_player_id - A value from playStreamedAmbientOnNewChannel() or setCurrentStreamedAmbientChannel()
	 */
	public void setStreamedAmbientLooping(int media_player_id, boolean new_looping)
	{
		if ( media_player_id < m_MediaPlayerLayer.size() )
		{
			MediaPlayer mediaPlayer = m_MediaPlayerLayer.elementAt( media_player_id );
			mediaPlayer.setLooping( new_looping );
		}
	}

	/**
	 * Use doCountMusicVolumeControllingEvent to register "music volume controlling events".
	 * updateMusicVolumeController_returnActivityPercentage recalculates the music volume based on the event count.
	 * @param epm_to_use
	 */
	public void setupMusicVolumeControl_ByEventsFrequency(EventsPerMinuteMeasure epm_to_use)
	{
		// The first call keeps the given measure; later calls only pass its latest event time to
		// the stored one.
		if ( m_EventsPerMinuteMeasure == null )
			m_EventsPerMinuteMeasure = epm_to_use;
		else
			m_EventsPerMinuteMeasure.setGameTimeSeconds( epm_to_use.eventLatestTime );
	}
	
	/**
	 * 
	 * @param MAX_expected_events number of expected events
	 */
	public void setupMusicVolumeControl_MaxExpectedEvents(float MAX_expected_events)
	{
		if ( m_EventsPerMinuteMeasure != null )
			m_EventsPerMinuteMeasure.setupMaxExpectedEvents( MAX_expected_events );
	}
	
	/**
	 * Register an event that should increase activity.
	 */
	public void doCountMusicVolumeControllingEvent( float gameTime_seconds )
	{
		if ( m_EventsPerMinuteMeasure != null )
			m_EventsPerMinuteMeasure.doCountEvent( gameTime_seconds );
	}
	
	/**
	 * Set music volume based on the percentage of averaged number of events.
	 * @return activity percentage, 1 if no events measure is set up
	 */
	public float updateMusicVolumeController_returnActivityPercentage( float gameTime_seconds )
	{
		float active_percentage = 1;
		
		if ( m_EventsPerMinuteMeasure != null )
		{
			active_percentage = m_EventsPerMinuteMeasure.updateAveragedEvents_returnActivityPercentage( gameTime_seconds );
			//don't change the volume while a fade is running
			if ( m_MediaPlayer != null && !m_Fading )
				m_MediaPlayer.setVolume( m_MusicVolume*active_percentage, m_MusicVolume*active_percentage );
		}
		
		return active_percentage;
	}
	
	/**
	 * Loads an asset as a looping layer for playMultiMusic(), without starting it.
	 * 
	 * @param asset_filename_and_path
	 */
	public void loadMultiMusicLoops( String asset_filename_and_path )
	{
		if ( m_MediaPlayerLayerCount < MAX_MULTI_LAYERS )
		{
			try
			{
					// Inserting at the count moves any players already at or after that index one
					// slot up, the current one too.
					if ( m_CurrentMediaPlayerObject >= m_MediaPlayerLayerCount && m_CurrentMediaPlayerObject < m_MediaPlayerLayer.size() )
						m_CurrentMediaPlayerObject++;
					m_MediaPlayerLayer.add( m_MediaPlayerLayerCount, new MediaPlayer() ); //prepare a new playlayer :-)
					prepareMusicStream( m_MediaPlayerLayer.elementAt(m_MediaPlayerLayerCount), asset_filename_and_path, true, 1 ); //prepare/build, but don't start the loop
					m_MediaPlayerLayerCount++;
					
			} catch( Exception e )
			{
				new ErrorOutput( "MediaManager::loadMultiMusicLoops()", "Exception while preparing to play: " + asset_filename_and_path + " as musicstream loop layer no. " + m_MediaPlayerLayerCount, e );
			}
		} else {
			new ErrorOutput( "MediaManager::loadMultiMusicLoops()", "Already MAX_LAYERS: "+MAX_MULTI_LAYERS+" loaded. Can not load further: " + asset_filename_and_path + "." );
		}
	}
	/**
	 * Starts all loaded layers.
	 */
	public void playMultiMusic()
	{
		for (int i=0; i<m_MediaPlayerLayerCount; i++)
		try
		{
			m_MediaPlayerLayer.elementAt(i).start();
			
		} catch( Exception e )
		{
			new ErrorOutput( "MediaManager::playMultiMusic()", "Exception trying to start layer " + i, e );
		}
	}

	/**
	 * m_MusicVolume factor will be applied too. Only changes a layer that is playing.
	 * @param layer 0 to MAX_LAYERS
	 * @param new_volume 0 to 1
	 */
	public void setMultiMusicVolume(int layer, float new_volume)
	{
		if ((layer >= 0) && (layer < m_MediaPlayerLayerCount))
		{
			// The music volume scales the layer volume before clamping, e.g. 0.9 × 0.5 = 0.45.
			// Layers that are not playing are left unchanged.
			new_volume *= m_MusicVolume;
			if ( new_volume < 0 )
				new_volume = 0;
			else if ( new_volume > 1 )
				new_volume = 1;

			MediaPlayer mediaPlayer = m_MediaPlayerLayer.elementAt(layer);
			if (mediaPlayer != null)
			{
				try
				{
					if (mediaPlayer.isPlaying())
							mediaPlayer.setVolume( new_volume, new_volume );
				} catch( Exception e ) {
				}
			} else {
				new ErrorOutput( "MediaManager::setMultiMusicVolume()", "Can't set volume for layer " + layer + "! MediaPlayerLayer is null!" );
			}
		}
	}

	/**
	 * stops all plays and unloads the layers
	 * 
	 */
	public void unloadMultiMusic()
	{
		for (int i=0; i<m_MediaPlayerLayer.size(); i++)
		{
			MediaPlayer mediaPlayer = m_MediaPlayerLayer.elementAt(i);
			if (mediaPlayer != null)
			{
				try {
					if (mediaPlayer.isPlaying())
						mediaPlayer.stop();
					mediaPlayer.release();
				} catch (Exception e) {}
				mediaPlayer = null;
				m_MediaPlayerLayer.set(i, mediaPlayer);
			}
		}
		m_MediaPlayerLayer.clear();
		m_MediaPlayerLayerCount = 0;
		// Channel 0 is current again, matching the empty layer list.
		m_CurrentMediaPlayerObject = MUSIC_CHANNEL;
	}	

	/**
	 * Test: prepares up to three music streams and starts them together.
	 * @param DebugLogOutput log to write to
	 * @param file1 asset path or null
	 * @param file2 asset path or null
	 * @param file3 asset path or null
	 * @param loop true to loop the streams
	 */
	public void playMultiMusic_TEST(LogOutput DebugLogOutput, String file1, String file2, String file3, boolean loop)
	{
		try {
			if ( file1 != null )
			{
				m_MediaPlayer1 = new MediaPlayer();
				prepareMusicStream( m_MediaPlayer1, file1, loop, 1 );
				DebugLogOutput.log(1, "playMultiMusic_TEST() preparing to play: " + file1 + " as musicstream.");
			}
			if ( file2 != null )
			{
				m_MediaPlayer2 = new MediaPlayer();
				prepareMusicStream( m_MediaPlayer2, file2, loop, 1 );
				DebugLogOutput.log(1, "playMultiMusic_TEST() preparing to play: " + file2 + " as musicstream.");
			}
			if ( file3 != null )
			{
				m_MediaPlayer3 = new MediaPlayer();
				prepareMusicStream( m_MediaPlayer3, file3, loop, 1 );
				DebugLogOutput.log(1, "playMultiMusic_TEST() preparing to play: " + file3 + " as musicstream.");
			}

			if ( m_MediaPlayer1 != null )
				m_MediaPlayer1.start();
			if ( m_MediaPlayer2 != null )
				m_MediaPlayer2.start();
			if ( m_MediaPlayer3 != null )
				m_MediaPlayer3.start();
			
		} catch( Exception e )
		{
			new ErrorOutput( "MediaManager::playMultiMusic_TEST()", "Exception", e );
		}
	}

	/**
	 * Test: loads three sound effects and plays them together.
	 * @param DebugLogOutput log to write to
	 * @param loop true if we want to loop the sounds. They repeat until stopped.
	 */
	public void playMultiSound_TEST(LogOutput DebugLogOutput, String file1, String file2, String file3, boolean loop)
	{
		try {
			int sound_id1 = prepareSoundEffect( file1 );
			int sound_id2 = prepareSoundEffect( file2 );
			int sound_id3 = prepareSoundEffect( file3 );

			Thread.sleep( 2000 ); //wait 2 secs to load all sound buffers
			
			float volume = prepareVolume();

			int streamID1 = 0;
			int streamID2 = 0;
			int streamID3 = 0;
			
			int bool_loop = 0; //no loop
			if ( loop )
				bool_loop = -1; //loop forever
			
			streamID1 = m_SoundPool.play(sound_id1, volume, volume, 1, bool_loop, 1);
			streamID2 = m_SoundPool.play(sound_id2, volume, volume, 1, bool_loop, 1);
			streamID3 = m_SoundPool.play(sound_id3, volume, volume, 1, bool_loop, 1);
			
			DebugLogOutput.log(1,  "playMultiSound_TEST() playing: " + file1 + " as soundid: " + sound_id1 + " resulted in: " + streamID1);
			DebugLogOutput.log(1,  "playMultiSound_TEST() playing: " + file2 + " as soundid: " + sound_id2 + " resulted in: " + streamID2);
			DebugLogOutput.log(1,  "playMultiSound_TEST() playing: " + file3 + " as soundid: " + sound_id3 + " resulted in: " + streamID3);
			
		} catch( Exception e )
		{
			new ErrorOutput( "MediaManager::playMultiSound_TEST()", "Exception", e );
		}
	}
	
}
