/*
 * Implements PlayerWrapper on top of Android's MediaPlayer, which is created once in the
 * constructor and cleared by release(). MediaPlayer offers no paused query, so the wrapper keeps
 * its own paused flag: pause() sets it, and start(), stop(), reset() and release() clear it.
 * open() sets the data source and begins asynchronous preparation. start() is therefore only valid
 * after the OnPreparedListener fires, which means listeners should be set before open(). Features
 * the platform player lacks are empty no-ops or fixed defaults, except addSource, which throws.
 */
package com.cytavex.hss;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;

final class NativePlayerWrapper extends PlayerWrapper {
	
    private MediaPlayer mediaPlayer = null;
    /**
     * The flag tracks only this wrapper's own calls; a stop caused elsewhere, such as by an error
     * or by completion, is not reflected.
     */
    private boolean paused = false;
    
    /**
	 * A wrapper around android MediaPlayer
	 */
	public NativePlayerWrapper() {
	    mediaPlayer = new MediaPlayer();
	}
	
	@Override
	public final int pause()
	{
		if(mediaPlayer != null)
		{
		    mediaPlayer.pause();
		    // The flag is set only after pause() returns. If MediaPlayer throws
		    // IllegalStateException from a wrong state, the flag stays as it was and the exception
		    // reaches the caller.
		    paused = true; 
			return 0;
		}
		return -1;
	}
	

	@Override
	public final long getPosition()
	{
		if(mediaPlayer != null)
			return mediaPlayer.getCurrentPosition();
		// A released wrapper returns -1 here, versus 0 from LgyPlayerWrapper.
		return -1;
	}

	@Override
	public final void setVolume(float gain)
	{
	    if(mediaPlayer != null)
			mediaPlayer.setVolume(gain,gain);
	}

	@Override
	public final boolean setPosition(long pos) 
	{
	    if(mediaPlayer != null)
	    {
	        // The long is narrowed to int, which MediaPlayer.seekTo reads as milliseconds. The
	        // true result only means the seek was issued, since the seek completes asynchronously.
	        mediaPlayer.seekTo((int)(pos));
	        return true;
	    }
		return false;
	}
	

	@Override
	public final boolean isPlaying() 
	{
	    if(mediaPlayer != null)
	    {
	        return mediaPlayer.isPlaying();
	    }    
	    return false;
	}
	

	@Override
	public final boolean isPaused() {
		return paused;
	}
	
	@Override
	public final void release()
	{
	    if(mediaPlayer != null)
	    {
	        mediaPlayer.release();
	        // Nulling the field turns every later call into a no-op or default, and a second
	        // release() skips MediaPlayer.release().
	        mediaPlayer = null;
	        paused = false;
	    }
	}

	@Override
	public final long getDuration() {
        if(mediaPlayer != null)
        {
        	return (long)mediaPlayer.getDuration();
        }   
		return 0;
	}
	
	@Override
	public final int getVideoWidth() {
		if(mediaPlayer != null)
        {
        	return mediaPlayer.getVideoWidth();
        }   
		return 0;
	}
	
	@Override
	public final int getVideoHeight() {
		if(mediaPlayer != null)
        {
        	return mediaPlayer.getVideoHeight();
        }   
		return 0;
	}

	@Override
	public final void setDisplay(SurfaceHolder holder, int format, int width, int height) {
		if(mediaPlayer != null)
        {
        	// Only the holder is used; format, width and height are ignored.
        	mediaPlayer.setDisplay(holder);
        }   		
	}

	@Override
	public final void setSurface(Surface surface) {
		if(mediaPlayer != null)
        {
        	mediaPlayer.setSurface(surface);
        }   		
	}

	@Override
	public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		if(mediaPlayer != null)
        {
        	mediaPlayer.setOnBufferingUpdateListener(listener);
        }   		
	}

	@Override
	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		if(mediaPlayer != null)
        {
        	mediaPlayer.setOnPreparedListener(listener);
        }   		
	}

	@Override
	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
	    if(mediaPlayer != null)
        {
            mediaPlayer.setOnCompletionListener(listener);
        }           
	}

	@Override
	public final void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
	    if(mediaPlayer != null)
        {
            mediaPlayer.setOnVideoSizeChangedListener(listener);
        }   		
	}

	@Override
	public final void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		if(mediaPlayer != null)
        {
        	mediaPlayer.setOnInfoListener(listener);
        }   		
	}

	@Override
	public final void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        if(mediaPlayer != null)
        {
        	mediaPlayer.setOnErrorListener(listener);
        }   		
	}

	@Override
	public final int open(String strUrl) {
		if(mediaPlayer != null)
		{
			HSSLog.d("NativePlayerWrapper", "opening " + strUrl + " with native player");
	        try {
				mediaPlayer.setDataSource(strUrl);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure from setDataSource, such as a bad URL or a wrong state, is printed
				// and mapped to -1 before preparation starts.
				return -1;
			}
	        HSSLog.d("NativePlayerWrapper", "prepare native player async");
	        // prepareAsync returns at once, so 0 means preparation began, not that the stream is
	        // ready. Success arrives through OnPreparedListener and failure through
	        // OnErrorListener.
	        mediaPlayer.prepareAsync();
			return 0;
		}
		return -1;
	}

	@Override
	public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener) {
		// not available in native player
	}

	@Override
	public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		// not available in native player
	}

	@Override
	public final void setIOCallback(long pointer) {
		// not available in native player
	}

	@Override
	public final int stop() {
        if(mediaPlayer != null)
        {
        	mediaPlayer.stop();
        	// After stop(), MediaPlayer must be prepared again before start() works.
        	paused = false;
			return 0;
        }
        return -1;
	}

	@Override
	public final void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		// not available in native player
	}
	

	@Override
	public final int getAudioDelay() {
		return 0;
	}
	
	@Override
	public final void setAudioDelay(int ms) {
		// not available in native player
	}

	@Override
	public final int getSelectedTrackIndex(LgyTrack.TrackType type) {
	    // The -1 here and the null from getTracks mark that this back end exposes no selectable
	    // tracks.
	    return -1;
	}


	@Override
	public final boolean selectTrack(LgyTrack.TrackType type, int trackIndex) {
		return false;
	}

	@Override
	public final LgyTrack[] getTracks() {
		return null;
	}


	@Override
	public final void setAutoAdjustBluetoothDelay(boolean enable, int defaultDelay) {
	}


	@Override
	public final int addSource(String strUrl) {
		// Unlike the other unsupported features, which are silent no-ops, this call throws, so
		// callers must avoid it on the native back end.
		throw new UnsupportedOperationException("Cannot add extra source with Android native player");
	}


	@Override
	public final String getAudioCodecName() {
		return "";
	}


	@Override
	public final double getCurrentBandwidth() {
		return 0;
	}


	@Override
	public final String getRedirectedUrl() {
		return "";
	}


	@Override
	public final double getPictureAspectRatio() {
		return (16.0 / 9.0);
	}


	@Override
	public final double getSampleAspectRatio() {
		return 1;
	}



	@Override
	public final long getBufferLength() {
		return 0;
	}




	@Override
	public final long getLiveDuration() {
		return 0;
	}




	@Override
	public final long getLiveDVRWindow() {
		return 0;
	}




	@Override
	public final long getLivePosition() {
		return 0;
	}




	@Override
	public final String getVideoCodecName() {
		return "";
	}


	@Override
	public final boolean isComplete() {
		return false;
	}




	@Override
	public final boolean isLive() {
		return false;
	}




	@Override
	public final boolean setLivePosition(long position) {
		return false;
	}


	@Override
	public final int start() {
	    if(mediaPlayer != null)
		{
			mediaPlayer.start();
			paused = false;
			return 0;
		}
		return -1;
	}


	@Override
	public final Object getPlayer() {
		// Returns the MediaPlayer itself, or null after release().
		return mediaPlayer;
	}


	@Override
	public final void reset() {
		if(mediaPlayer != null)
		{
			// reset() returns MediaPlayer to its idle state and drops the data source, so open()
			// is needed again; LgyPlayerWrapper.reset() only stops.
			mediaPlayer.reset();
			paused = false;
		}
	}


	@Override
	public final void setScreenOnWhilePlaying(boolean screenOn) {
		if(mediaPlayer != null)
		{
			mediaPlayer.setScreenOnWhilePlaying(screenOn);
		}
	}


	@Override
	public final void setModuleHandler(SPlayerModuleInitHandler handler) {
	    // not available in native player
	}


    @Override
    public final void setSubtitlesContainer(FrameLayout container) {
        // not available in native player
    }


    @Override
    public final void setParam(String name, String val) {
        // not available in native player
    }

}
