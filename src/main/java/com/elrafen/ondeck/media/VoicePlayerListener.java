package com.elrafen.ondeck.media;

/**
 * Callbacks from VoicePlayer about playback state changes.
 */
public interface VoicePlayerListener {
	void playbackStarted();
	void playbackPaused();
	/** Playback has completed */
	void playbackStopped();
	/** Playback stopped because of a problem */
	void playbackFailed();
}
