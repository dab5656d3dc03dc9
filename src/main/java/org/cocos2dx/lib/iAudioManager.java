/*
 * Process-wide singleton that plays looping background music from resource ids listed in
 * iSoundName.Music.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.tw.RLog;
import com.tw.miletec.iSoundName;

import java.util.HashMap;

public class iAudioManager {
	static final String TAG = "AudioMgr";
	private Context mContext;
	private volatile HashMap<String, iAudioClip> mSounds = new HashMap<String, iAudioClip>();
	private int MAX_CLIPS = 20;
	private int mClipCount = 0;
	private static iAudioManager am;
	private boolean mPlayingMusic = false;
	private iAudioClip music;
		
	public static iAudioManager getInstance( Context ctx ) {
		if( am == null )
			am = new iAudioManager( ctx );
		return am;
	}
	
	private iAudioManager( Context ctx ) {
		this.mContext = ctx;
	}

	public void pauseMusic() {
		if( mPlayingMusic && music != null )
			music.pause();
	}
	
	public void resumeMusic() {
		if( mPlayingMusic && music != null )
			music.resume();
	}
	
	public void stopMusic( Context ctx ) {
		if( music != null ) {
			music.stop();
			// The clip is stopped but not released, so playMusic can loop it again.
			mPlayingMusic = false;
		}
	}
	
	public void startMusic( Context ctx, int midx ) {
		int resId = iSoundName.Music[midx];
		
		// An id of 0 makes this call do nothing.
		if( resId != 0 ) {
			try {
				// The name lookup is only used to throw NotFoundException for an id that does not
				// exist.
				mContext.getResources().getResourceName( resId );
			} catch (Resources.NotFoundException e) {
				System.err.println( "Music resID for idx "+midx+" no found");
				return;
			}
			// The previous clip is stopped and released before it is replaced.
			if( music != null ) {
				music.stop();
				music.release();
			}
			RLog.d( TAG, "Starting music "+resId);
			
			mPlayingMusic = true;
			music = new iAudioClip( ctx, resId );
			music.setVolume(100);
			music.loop();
		}
	}
	
	public void setMusicVolume(int vol) {
		if( music != null )
			music.setVolume( vol );
		else
			Log.e( TAG, "setMusicVolume "+vol+" called with NULL music player");
	}
	
	public void playMusic() {
		if( music != null ) {
			mPlayingMusic = true;
			music.loop();
		}
	}
}
