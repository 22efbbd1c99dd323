/*
 * Plays short sounds through one SoundPool and a single background track through a MediaPlayer,
 * sharing one mute flag. init must run before load, unload, play or mute, since those use the pool
 * it creates; later init calls only reset the track and the mute state. Music is started with
 * prepareMusic followed by resumeMusic, and resumeMusic starts it only while audio focus is held.
 * mute pauses the music and remembers whether it was playing, so unmute resumes it only in that
 * case.
 */
package com.brarezo.myfirstdrawings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

public class SoundManager 
{
	private static MediaPlayer mCurMusic = null;
	private static boolean mMusicPaused;
	
	private static SoundPool m_pool = null;
	/**
	 * Only the most recent effect stream is kept, so mute stops just that one.
	 */
	private static int mLastStreamID;

	private static AudioManager m_manager;
	private static boolean m_init = false;
	private static boolean m_hasAudioFocus = false;
	
	private static boolean mMute;
	
	@TargetApi(8)
	public static void init(Activity context)
	{		
		context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if (!m_init) {
			m_init = true;
			
			// At most four effect streams play at once.
			m_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			m_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// Audio focus is only requested when the platform supports it
			try {
				// Probes for the focus API by reflection; if it is absent the call throws and the
				// catch below assumes focus is held.
				AudioManager.class.getMethod("requestAudioFocus", 
						AudioManager.OnAudioFocusChangeListener.class, 
						Integer.TYPE, Integer.TYPE);
				m_hasAudioFocus = m_manager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
					public void onAudioFocusChange(int focusChange) {
						Log.d("AUDIOFOCUS", "Focus changed " + focusChange);
						// Gain codes are positive and loss codes negative, so the sign decides
						// whether music may start.
						m_hasAudioFocus = (focusChange > 0);
					}
				}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
				Log.d("AUDIOFOCUS", "Request " + m_hasAudioFocus);
			} catch (Throwable e) {
				m_hasAudioFocus = true;
			}
		}

		// Runs on every init, so each call drops the current track and clears mute.
		stopMusic();
		mMute = false;
	}
	
	public static int load(Context context, int resID) 
	{
		return m_pool.load(context, resID, 1);
	}
		
	public static void unload(int soundID) 
	{
		m_pool.unload(soundID);
	}
	
	public static void play(int soundID)
	{
		// Full volume on both channels, priority 1, no loop, normal rate; calls made while muted
		// do nothing.
		if (!mMute)
			mLastStreamID = m_pool.play(soundID, 1, 1, 1, 0, 1);
	}
	
	public static void prepareMusic(Context context, int resID)
	{
		prepareMusic(context, resID, false);
	}
	
	public static void prepareMusic(Context context, int resID, boolean loop)
	{
		try {
			// Any previous track is stopped and released before a new one replaces it.
			if(mCurMusic != null)
				stopMusic();
			
			mMusicPaused = false;
			mCurMusic = MediaPlayer.create (context, resID);
			mCurMusic.setLooping(loop);
		} catch(Exception ex) {
			Log.e("SoundManager", "Error starting BGM", ex);
		}
	}
	
	public static void resumeMusic()
	{
		try {
			if (m_hasAudioFocus && mCurMusic != null && !mCurMusic.isPlaying()) 
			{
				// While muted the track is not started but flagged, so unmute starts it later.
				if (mMute)
					mMusicPaused = true;
				else
					mCurMusic.start();
			}
		} catch(Exception ex) {
			Log.e("SoundManager", "Error starting BGM", ex);
		}
	}
	
	public static void playMusic(Context context, int resID) 
	{
		prepareMusic(context, resID);
		resumeMusic();
	}
	
	public static void playMusic(Context context, int resID, boolean loop) 
	{
		prepareMusic(context, resID, loop);
		resumeMusic();
	}
	
	public static boolean pauseMusic()
	{
		try 
		{
			// Returns true only when it actually paused a playing track; mute relies on this.
			if (mCurMusic != null && mCurMusic.isPlaying()) {
				mCurMusic.pause();
				return true;
			}
			
		} catch(Exception ex) {
			Log.e("SoundManager", "Error pausing BGM", ex);
		}
		return false;
	}
	
	public static void stopMusic()
	{
		if (mCurMusic == null) 
			return;
		
		// Stop and release have separate catches so a failed stop still releases the player.
		try {
			mCurMusic.stop();
		} catch(Exception ex) {
			Log.e("SoundManager", "Error stopping BGM", ex);
		}
		
		try {
			mCurMusic.release();
		} catch(Exception ex) {
			Log.e("SoundManager", "Error releasing BGM", ex);
		}
		
		// Cleared so later stop, pause or resume calls with no track do nothing.
		mCurMusic = null;
	}
	
	public static boolean isMuted()
	{
		return mMute;
	}
	
	public static void mute()
	{
		// Records whether music was playing, which decides whether unmute resumes it.
		mMusicPaused = pauseMusic();
		m_pool.stop(mLastStreamID);
		mMute = true;
	}
	
	public static void unmute()
	{
		mMute = false;
		if (mMusicPaused)
		{
			resumeMusic();
			mMusicPaused = false;
		}
	}
}
