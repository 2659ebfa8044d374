/*
 * Adapts LgyPlayer to the PlayerWrapper contract, so callers can drive it the same way as the
 * Android MediaPlayer back end. The constructor creates one LgyPlayer, and most methods forward to
 * the same-named LgyPlayer method unchanged. open adds a fixed second argument, and reset maps to
 * stop. After release() the delegate is null, and each method returns a fixed fallback instead of
 * throwing: -1 for int control calls and the track index, 0 for positions, sizes, delays and
 * durations, false for flags, an empty string for names, null for tracks, and 16:9 and 1 for the
 * aspect ratios.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;

final class LgyPlayerWrapper extends PlayerWrapper {
	
	/**
	 * This is the only delegate. It is set in the constructor, cleared by release() and never
	 * reassigned, so a released wrapper cannot be reopened and has to be replaced with a new
	 * instance.
	 */
	private LgyPlayer player = null;
	
	/**
	 * A wrapper around LgyPlayer
	 * @see LgyPlayer
	 * @param context the current Context
	 */
	public LgyPlayerWrapper(Context context) {
		// The Context goes straight to LgyPlayer, and the wrapper keeps no reference to it.
		player = new LgyPlayer(context);
	}
	
	
	/**
	 * @see LgyPlayer#setVolume(float)
	 */
	@Override
	public final void setVolume(float gain)
	{
		if(player != null)
			player.setVolume(gain);
	}
	
	/**
	 * @see LgyPlayer#pause()
	 */
	@Override
	public final int pause()
	{
		if(player != null)
			return player.pause();
		// A released wrapper reports -1, the same failure code the other int control methods use
		// here.
		return -1;
	}
	
	/**
	 * @see LgyPlayer#getPosition()
	 */
	@Override
	public final long getPosition()
	{
		if(player != null)
			return player.getPosition();
		// The released position reads 0, whereas NativePlayerWrapper reports -1 in the same state,
		// so code that compares positions must not rely on one sentinel.
		return 0;
	}
	
	/**
	 * @see LgyPlayer#setPosition(long)
	 */
	@Override
	public final boolean setPosition(long pos)
	{
		if(player != null)
			return player.setPosition(pos);
		return false;
	}
	
	/**
	 * @see LgyPlayer#isPlaying()
	 */
	@Override
	public final boolean isPlaying()
	{
		if(player != null)
			return player.isPlaying();
		return false;
	}
	
	/**
	 * @see LgyPlayer#isPaused()
	 */
	@Override
	public final boolean isPaused()
	{
		if(player != null)
			return player.isPaused();
		return false;
	}		
	

	/**
	 * @see LgyPlayer#isComplete()
	 */
	@Override
	public final boolean isComplete()
	{
		if(player != null)
			return player.isComplete();
		return false;
	}

	
	/**
	 * @see LgyPlayer#release()
	 */
	@Override
	public final void release()
	{
		if(player != null)
		{
			player.release();
		}
		// The field is cleared even when it was already null, which makes a second release() a
		// no-op instead of releasing LgyPlayer twice.
		player = null;
	}
	
	
	/**
	 * @see LgyPlayer#getDuration()
	 */
	@Override
	public final long getDuration()
	{
		if(player != null)
			return player.getDuration();
		return 0;
	}
	
	/**
	 * @see LgyPlayer#setLivePosition(long)
	 */
	@Override
	public final boolean setLivePosition(long position) {
		if(player != null)
			return player.setLivePosition(position);
		return false;
	}
	
	/**
	 * @see LgyPlayer#getLiveDVRWindow()
	 */
	@Override
	public final long getLiveDVRWindow() {
		if(player != null)
			return player.getLiveDVRWindow();
		return 0;
	}
	
	/**
	 * @see LgyPlayer#getBufferLength()
	 */
	@Override
	public final long getBufferLength() {
		if(player != null)
			return player.getBufferLength();
		return 0;
	}
	
	/**
	 * @see LgyPlayer#getVideoWidth()
	 */
	@Override
	public final int getVideoWidth()
	{
		if(player != null)
			return player.getVideoWidth();
		return 0;
	}
	
	/**
	 * @see LgyPlayer#getVideoHeight()
	 */
	@Override
	public final int getVideoHeight()
	{
		if(player != null)
			return player.getVideoHeight();
		return 0;
	}
	
	/**
	 * Get the name of the audio codec.
	 * 
	 * @return Name of the audio codec, empty string "" if unknown.
	 * 
	 * @see LgyPlayer#getAudioCodecName()
	 */
	@Override
	public final String getAudioCodecName()
	{
		if(player != null)
			return player.getAudioCodecName();
		
		return "";
	}
	
	/**
	 * Get the name of the video codec.
	 * 
	 * @return Name of the video codec, empty string "" if unknown.
	 * 
	 * @see LgyPlayer#getVideoCodecName()
	 */
	@Override
	public final String getVideoCodecName()
	{
		if(player != null)
			return player.getVideoCodecName();
		
		return "";
	}
	
	/**
	 * Get redirected url if some.
	 * 
	 * @return the redirected url, empty string "" if the player is released.
	 * 
	 * @see LgyPlayer#getRedirectedUrl
	 */
	@Override
	public final String getRedirectedUrl()
	{
		if(player != null)
			return player.getRedirectedUrl();
		
		return "";
	}
	
	/**
	 * @see LgyPlayer#getPictureAspectRatio()
	 */
	@Override
	public final double getPictureAspectRatio()
	{
		if(player != null)
			return player.getPictureAspectRatio();
		
		// With no player, the picture ratio defaults to 16/9, about 1.778, which is the constant
		// the native back end always returns.
		return (16.0 / 9.0);
	}
	
	/**
	 * @see LgyPlayer#getSampleAspectRatio()
	 */
	@Override
	public final double getSampleAspectRatio()
	{
		if(player != null)
			return player.getSampleAspectRatio();
		
		// The fallback of 1 means square samples, matching the native back end.
		return 1;
	}

	/**
	 * @see LgyPlayer#getCurrentBandwidth()
	 */
	@Override
	public final double getCurrentBandwidth()
	{
		if(player != null)
			return player.getCurrentBandwidth();
		
		return 0;
	}
	
	/**
	 * @see LgyPlayer#getTracks()
	 */
	@Override
	public final LgyTrack[] getTracks()
	{
		if(player != null)
			return player.getTracks();
		// Callers get null rather than an empty array when the wrapper is released, so they must
		// check before iterating.
		return null;
	}
	
	/**
	 * @see LgyPlayer#selectTrack(LgyTrack.TrackType, int)
	 */
	@Override
	public final boolean selectTrack(LgyTrack.TrackType type, int trackIndex) {
		if(player != null)
			return player.selectTrack(type, trackIndex);
		return false;
	}
	
	
	/**
	 * @see LgyPlayer#getSelectedTrackIndex(LgyTrack.TrackType)
	 */
	@Override
	public final int getSelectedTrackIndex(LgyTrack.TrackType type)
	{
		if(player != null)
			return player.getSelectedTrackIndex(type);
		// -1 stands for no selected track, which is also the native back end's constant.
		return -1;
	}
	
	
	/**
	 * @see LgyPlayer#setAudioDelay(int)
	 */
	@Override
	public final void setAudioDelay(int ms)
	{
		if(player != null)
			player.setAudioDelay(ms);
	}
	
	/**
	 * @see LgyPlayer#getAudioDelay()
	 */
	@Override
	public final int getAudioDelay()
	{
		if(player != null)
			return player.getAudioDelay();
		return 0;
	}
	
	/**
	 * @see LgyPlayer#setAutoAdjustBluetoothDelay(boolean, int)
	 */
	@Override
	public final void setAutoAdjustBluetoothDelay(boolean enable, int defaultDelay) {
	    if (player != null) {
	        // The enable flag and the default delay are passed on together; after release the
	        // setting is dropped rather than kept for later.
	        player.setAutoAdjustBluetoothDelay(enable,defaultDelay);
	    }
	}
	
	@Override
	public final void setDisplay(SurfaceHolder holder, int surfaceFormat,int w, int h) {
		// Format and size pass through to LgyPlayer, while the native back end uses only the
		// holder.
		if(player != null)
			player.setDisplay(holder, surfaceFormat, w, h);
	}
	

	@Override
	public final void setSurface(Surface surface) {
		if(player != null)
			player.setSurface(surface);		
	}
	

	@Override
	public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		if(player != null)
			player.setOnBufferingUpdateListener(listener);		
	}
	

	@Override
	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		if(player != null)
			player.setOnPreparedListener(listener);		
	}
	

	@Override
	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		if(player != null)
			player.setOnCompletionListener(listener);
		
	}
	

	@Override
	public final void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		if(player != null)
			player.setOnVideoSizeChangedListener(listener);
		
	}
	

	@Override
	public final void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		if(player != null)
			player.setOnInfoListener(listener);
		
	}
	

	@Override
	public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener) {
		if(player != null)
			player.setExtraInfoListener(listener);
		
	}
	

	@Override
	public final void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		if(player != null)
			player.setOnErrorListener(listener);		
	}
	

	@Override
	public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		if(player != null)
			player.setOnSubtitleEventListener(listener);		
	}


	@Override
	public final void setIOCallback(long pointer) {
	    // The pointer is passed on as a raw long; the wrapper neither checks it nor keeps it.
	    if(player != null)
	        player.setIOCallback(pointer);     
	}
	

	@Override
	public final int open(String strUrl) {
		// The boolean second argument of LgyPlayer.open is fixed at false, so callers of this
		// wrapper cannot choose it.
		if(player != null)
			return player.open(strUrl, false);
		return -1;
	}
	
	@Override
	public final int addSource(String strUrl){
	    if(player != null)
            return player.addSource(strUrl);
	    return -1;
	}
	
	@Override
	public final int stop(){
		if(player != null)
			return player.stop();
		return -1;
	}

	
	@Override
	public final void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		if(player != null)
			player.setAdaptiveStreamingListener(listener);
	}


	@Override
	public final int start() {
		// start() returns LgyPlayer's own code; the wrapper supplies -1 only for the released
		// case.
		if(player != null)
			return player.start();
		return -1;
	}


	@Override
	public final Object getPlayer() {
		// Hands out the raw LgyPlayer, or null after release(), so code that casts the result must
		// know which back end it holds.
		return player;
	}


	@Override
	public final void reset() {
		if(player != null)
		{
			// reset() only stops playback and keeps the same LgyPlayer alive, unlike release().
			// The result of stop() is discarded, so a failed stop goes unreported.
			player.stop();
		}
	}


	@Override
	public final void setScreenOnWhilePlaying(boolean screenOn) {
	    if(player != null)
	    {
	        player.setScreenOnWhilePlaying(screenOn);
	    }
	}


	@Override
	public final void setModuleHandler(SPlayerModuleInitHandler handler) {
	    if(player != null)
        {
            player.setModuleHandler(handler);
        }
	}


    @Override
    public final void setSubtitlesContainer(FrameLayout container) {
        if(player != null)
        {
            player.setSubtitlesContainer(container);
        }
    }


    @Override
    public final long getLivePosition() {
        if(player != null)
        {
            return player.getLivePosition();
        }
        // Once released, the live queries fall back to 0 for position and duration and to false
        // for isLive.
        return 0;
    }

    @Override
    public final boolean isLive() {
        if (player != null) {
            return player.isLive();
        }
        return false;
    }


    @Override
    public final long getLiveDuration() {
        if (player != null) {
            return player.getLiveDuration();
        }
        return 0;
    }


    @Override
    public final void setParam(String name, String val) {
        // Parameter names and values are forwarded as given, and a released wrapper drops them
        // silently.
        if(player != null)
        {
            player.setParam(name,val);
        }
    }

}
