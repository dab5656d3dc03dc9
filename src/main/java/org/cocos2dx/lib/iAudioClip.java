package org.cocos2dx.lib;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * One sound resource played through its own MediaPlayer.
 */
public class iAudioClip {
	private MediaPlayer mPlayer;
	private boolean mStopped = false;

	public iAudioClip( Context ctx, int resId ) {
		// create returns a prepared player, so the first loop or resume can start it without
		// prepare.
		mPlayer = MediaPlayer.create( ctx, resId );
	}

	public void pause() {
		if( mPlayer.isPlaying() )
			mPlayer.pause();
	}

	public void resume() {
		// After stop, resume does nothing until loop has prepared the player again.
		if( !mStopped && !mPlayer.isPlaying() )
			mPlayer.start();
	}

	public void stop() {
		mPlayer.stop();
		mStopped = true;
	}

	public void release() {
		mPlayer.release();
	}

	/** vol is a percentage, 0 to 100. */
	public void setVolume( int vol ) {
		// Example: 50 sets both channels to 0.5.
		mPlayer.setVolume( vol / 100.0F, vol / 100.0F );
	}

	public void loop() {
		try {
			// A stopped player must be prepared again before it can start.
			if( mStopped )
				mPlayer.prepare();
		} catch( Exception e ) {
			e.printStackTrace();
			return;
		}
		mStopped = false;
		mPlayer.setLooping( true );
		mPlayer.start();
	}
}
