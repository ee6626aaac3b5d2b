/*
 * Plays one looping background track through a shared MediaPlayer and fades it in and out.
 * playTrack picks the track, replaces any old player and fades in; fadeIn and fadeOut set a
 * target, and scheduleFade steps currentVolume toward it on playTrack's handler, so fades do
 * nothing before playTrack has run.
 */
package com.daltalix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.daltalix.R;

public final class BackgroundMusic {
	
	static private MediaPlayer player;
	/**
	 * Levels step from 0 to 10; the player gets level / 10, or 0 while GameConfig.soundMuted is
	 * set.
	 */
	private static int targetVolume = 0;
	private static int currentVolume = 0;
	static private Handler handler;
	
	public static boolean enabled = true;
	
	private static int track = 1;
	
	public static void play(Context context) {
		playTrack(context, -1);
	}
	
	public static void playTrack(Context context, int track) {
		
		// Handler() binds to the calling thread's Looper, so every fade step runs on that thread.
		handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

		// -1 reads the musicType setting (default 1); a track of 0 or below turns music off.
		if (track == -1) {
			SharedPreferences prefs = context.getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
			BackgroundMusic.track = prefs.getInt("musicType", 1);
		} else {
			BackgroundMusic.track = track;
		}
		
		BackgroundMusic.enabled = BackgroundMusic.track > 0;
		
		if (player != null) {
			release();
		}

		if (BackgroundMusic.enabled) {
			try {
		        // Track 1 plays music1 and other positive tracks play music2; a failure is
		        // swallowed and leaves no music.
		        player = MediaPlayer.create(context, BackgroundMusic.track == 1 ? R.raw.music1 : R.raw.music2);
		        player.setLooping(true);
		        player.setVolume(0, 0);
			    fadeIn();
			} catch (Exception ex) {}
		}
	}
	
	public static void release() {
		if (player != null) {
			try {
				player.release();
			} catch (Exception ex) {}
			player = null;
		}
	}
	
	public static void fadeOut() {
		if (enabled) {
			targetVolume = 0;
			scheduleFade();
		}
	}
	
	public static void fadeIn() {
		if (enabled) {
			try {
				if (player != null) {
					player.start();
				}
			} catch (Exception ex) {}
			targetVolume = 10;
			scheduleFade();
		}
	}
	
	public static void applyVolume() {
		MediaPlayer p = player;
		try {
			if (p != null) {
				p.setVolume(GameConfig.soundMuted ? 0.0f : (currentVolume / 10.0f), !GameConfig.soundMuted ? (currentVolume / 10.0f) : 0.0f);
			}
		} catch (Exception ex) {}
	}
	
	// Moves the volume one step toward the target every 100 ms until it is reached
	private static void scheduleFade() {
		if (handler != null) {
			handler.postDelayed(new Runnable(){
			    public void run() {			
			        if (currentVolume > targetVolume) {
			        	currentVolume--;
			        } else if (currentVolume < targetVolume) {
			        	currentVolume++;
			        }
			        if (player != null) {
			        	try {
			        		// Level 0 pauses playback; fadeIn calls start() again before raising
			        		// it.
			        		if (currentVolume == 0) {
				        		player.pause();
				        	} else {
				        		player.setVolume(GameConfig.soundMuted ? 0.0f : (currentVolume / 10.0f), !GameConfig.soundMuted ? (currentVolume / 10.0f) : 0.0f);
				        	}
			        	} catch (Exception ex) {}
			        }
			        // From 0 to 10 this takes ten posts, about one second.
			        if (currentVolume != targetVolume) {
			        	scheduleFade();
			        }
			    }
			}, 100);
		}
	}
}
