/*
 * Wraps a MediaPlayer that plays one audio file and tracks it in three states, Idle, Playing and
 * Paused, reporting each change to a VoicePlayerListener. play() starts playback from Idle and
 * otherwise acts as a pause toggle. reset() releases the player, tells the listener whether it
 * stopped or failed, and closes the input stream. The player's completion and error callbacks both
 * end in reset().
 */
package com.elrafen.ondeck.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VoicePlayer {
    enum State {Idle, Playing, Paused};
	private MediaPlayer player = null;
	private File file = new File("/garbage");
	private State state = State.Idle;
	private VoicePlayerListener listener;
	private FileInputStream playbackStream;
	
	public VoicePlayer(File file, VoicePlayerListener listener) {
		this.file = file;
		this.listener = listener;
	}
	
	@Override
	public void finalize() {
			if (player != null) {
				Log.w("OnDeck", "You forgot to release the audio player!");
				player.release();
				close();
			}
	}
	
	/**
	 * Compares by reference, so passing a new File object for the same path still resets the
	 * player.
	 */
	public void setFile(File file) {
		if (this.file != file) {
			this.file = file;
			reset(false);
		}
	}
	
	/**
	 * From Idle this creates a player on the file's descriptor and starts it; in Playing or Paused
	 * it toggles pause instead. Completion resets normally, while errors and startup failures
	 * reset with error set to true.
	 */
	public void play() {
		if (state != State.Idle) {
			pause();
		} else if (file == null || !file.exists()) {
			Log.e("OnDeck", "Audio file missing!");
		} else {
			if (state != State.Idle) {			
				Log.e("OnDeck", "Called play from an invalid state");			
			} else {
				player = new MediaPlayer();
				try {
					playbackStream = new FileInputStream(file);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(playbackStream.getFD());
					player.setOnCompletionListener(
							new MediaPlayer.OnCompletionListener ( ) {
								@Override
								public void onCompletion(MediaPlayer mp) {
									reset(false);
								}});
					player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							reset(true);
							return true;
						}});
					player.prepare();
					player.start();
					if (listener != null) listener.playbackStarted();
					state = State.Playing;
				} catch (Exception e) {
					Log.e("OnDeck", "Failed to start player", e);
					reset(true);
				}
			}
		}
	}
	
	/**
	 * Toggles between Playing and Paused, notifying the listener. A call with no player forces the
	 * state back to Idle.
	 */
	public void pause() {
		if (player == null || !(state == State.Playing || state == State.Paused)) {
			Log.e("OnDeck", "Invalid attempt to pause player. Invalid state");
			if (player == null) { 
				Log.e("OnDeck","Player was null!");
				state = State.Idle;
			}
			return;
		}
		
		if (state == State.Playing) {
			player.pause();
			state = State.Paused;
			if (listener != null) listener.playbackPaused();
		} else {
			player.start();
			state = State.Playing;
			if (listener != null) listener.playbackStarted();
		}
	}
	
	public void stop() {
		if (player != null) {
			reset(false);
		}
	}
	
	private void close() {
		if (playbackStream != null) {
			try {
				playbackStream.close();
			} catch (IOException e) {
			}
		}
		playbackStream = null;;
	}
	
	/**
	 * The listener hears stopped or failed only when a player existed, so a second call in a row
	 * notifies nobody. State and the input stream are reset either way.
	 */
	public void reset(boolean error) {
		if (player != null) {
			player.stop();
			player.release();
			player = null;		
			if (listener != null) {
				if (error) listener.playbackFailed();
				else listener.playbackStopped();
			}
		}
		state = State.Idle;	
		close();
	}
	
	public boolean isPlaying() {
		return state == State.Playing;
	}
	
	public boolean isPaused() {
		return state == State.Paused;
	}
}
