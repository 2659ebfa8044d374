/*
 * Declares the operations shared by LgyPlayerWrapper and NativePlayerWrapper, so code can drive
 * either engine through one type. The method set mixes MediaPlayer listener types with
 * LgyPlayer-specific listeners and track types. Each implementation maps calls it cannot serve to
 * fixed defaults or no-ops. The two back ends differ in some released-state sentinels, notably
 * getPosition, and in what reset does.
 */
package com.cytavex.hss;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;

/**
 * Common interface for the two player back ends. Int-returning control methods use 0 for success
 * and -1 for failure in the Lgy and native implementations.
 */
abstract class PlayerWrapper {
	
	
	public abstract int pause();
	/**
	 * In the released state, the Lgy back end returns 0 and the native one returns -1.
	 */
	public abstract long getPosition();
	public abstract void setVolume(float gain);
	public abstract boolean setPosition(long pos);
	public abstract boolean selectTrack(LgyTrack.TrackType type, int trackIndex);
	public abstract int getSelectedTrackIndex(LgyTrack.TrackType type);
	public abstract void setAudioDelay(int ms);
	public abstract int getAudioDelay();
	public abstract boolean isPlaying();
	public abstract LgyTrack[] getTracks();
	/**
	 * The native back end answers from its own flag, while the Lgy one asks LgyPlayer.
	 */
	public abstract boolean isPaused();
	public abstract boolean isComplete();
	public abstract void release();
	public abstract long getDuration();
	public abstract boolean setLivePosition(long position);
	public abstract long getLivePosition();
	public abstract long getLiveDVRWindow();
	public abstract long getBufferLength();
	public abstract boolean isLive();
	public abstract long getLiveDuration();
	public abstract int getVideoWidth();
	public abstract int getVideoHeight();
	public abstract String getAudioCodecName();
	public abstract String getVideoCodecName();
	public abstract String getRedirectedUrl();
	public abstract void setAutoAdjustBluetoothDelay(boolean enable, int defaultDelay);
	public abstract double getPictureAspectRatio();
	public abstract double getSampleAspectRatio();
	public abstract double getCurrentBandwidth();
	/**
	 * Only the Lgy back end uses the format and size; the native one passes just the holder to
	 * MediaPlayer.
	 */
	public abstract void setDisplay(SurfaceHolder holder, int surfaceFormat,int w, int h);
	public abstract void setSurface(Surface surface);
	public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
	public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
	public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
	public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);
	public abstract void setOnInfoListener(MediaPlayer.OnInfoListener listener);
	public abstract void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener);
	public abstract void setOnErrorListener(MediaPlayer.OnErrorListener listener);
	public abstract void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener);
	public abstract void setIOCallback(long pointer);
	/**
	 * The Lgy and native implementations return -1 on failure; the native one returns 0 once
	 * asynchronous preparation has begun.
	 */
	public abstract int open(String strUrl);
	/**
	 * The native back end throws UnsupportedOperationException instead of returning -1.
	 */
	public abstract int addSource(String strUrl);
	public abstract int stop();
	public abstract void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener);
	public abstract int start();
	/**
	 * Returns the underlying engine as an Object, either LgyPlayer or MediaPlayer, and null once
	 * release() has run.
	 */
	public abstract Object getPlayer();
	/**
	 * The semantics differ between back ends: the Lgy one only stops, while the native one resets
	 * MediaPlayer to idle.
	 */
	public abstract void reset();
	public abstract void setScreenOnWhilePlaying(boolean screenOn);
	public abstract void setModuleHandler(SPlayerModuleInitHandler handler);
    public abstract void setSubtitlesContainer(FrameLayout container);
    public abstract void setParam(String name, String val);
}
