package com.cytavex.hss;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;

/**
 * Player that does nothing and returns default values.
 */
final class NullPlayer extends PlayerWrapper
{

    @Override
    public LgyTrack[] getTracks()
    {
        // This returns a new zero-length array rather than null, so callers can loop over the
        // tracks without a null check.
        return new LgyTrack[0];
    }

    @Override
    public int pause()
    {
        return 0;
    }

    @Override
    public int getSelectedTrackIndex(LgyTrack.TrackType type)
    {
        // This returns index 0 even though getTracks reports no tracks, so callers must not use it
        // to index that array.
        return 0;
    }

    @Override
    public int open(String url)
    {
        // The url is ignored and nothing is loaded, so getDuration, getVideoWidth and the other
        // getters still return 0 afterwards.
        return 0;
    }

    @Override
    public void setVolume(float val)
    {
    }

    @Override
    public void setAudioDelay(int d)
    {
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l)
    {
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l)
    {
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l)
    {
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener l)
    {
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
    {
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l)
    {
    }

    @Override
    public void setSurface(Surface surface)
    {
    }

    @Override
    public void setDisplay(SurfaceHolder sh, int screenWidth, int screenHeight, int densityDpi)
    {
    }

    @Override
    public void setSubtitlesContainer(FrameLayout container)
    {
    }

    @Override
    public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener l)
    {
    }

    @Override
    public void setExtraInfoListener(LgyPlayer.ExtraInfoListener l)
    {
    }

    @Override
    public void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener l)
    {
    }

    @Override
    public void setModuleHandler(SPlayerModuleInitHandler l)
    {
    }

    @Override
    public void setParam(String name, String value)
    {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
    }

    @Override
    public void setAutoAdjustBluetoothDelay(boolean autoAdjust, int hardwareaudiolatency)
    {
    }

    @Override
    public boolean setPosition(long pos)
    {
        // This returns false because the position is never stored; getPosition keeps returning 0.
        return false;
    }

    @Override
    public boolean selectTrack(LgyTrack.TrackType type, int index)
    {
        // This returns false for every type and index, since there are never any tracks to select.
        return false;
    }

    @Override
    public int addSource(String source)
    {
        // The source is discarded, and 0 is returned whatever is passed.
        return 0;
    }

    @Override
    public long getPosition()
    {
        return 0;
    }

    @Override
    public boolean setLivePosition(long pos)
    {
        return false;
    }

    @Override
    public long getLivePosition()
    {
        return 0;
    }

    @Override
    public void setIOCallback(long ioCallback)
    {
    }

    @Override
    public boolean isPlaying()
    {
        // isPlaying, isPaused and isComplete stay false even after open, start or pause, because
        // none of those calls changes any state.
        return false;
    }

    @Override
    public boolean isPaused()
    {
        return false;
    }

    @Override
    public boolean isComplete()
    {
        return false;
    }

    @Override
    public boolean isLive()
    {
        return false;
    }

    /**
     * There is nothing to free, so release can be called any number of times, before or after the
     * other methods.
     */
    @Override
    public void release()
    {
    }

    @Override
    public long getDuration()
    {
        // Durations, the DVR window and the buffer length are all 0 because no media is ever
        // loaded.
        return 0;
    }

    @Override
    public long getLiveDuration()
    {
        return 0;
    }

    @Override
    public long getLiveDVRWindow()
    {
        return 0;
    }

    @Override
    public long getBufferLength()
    {
        return 0;
    }

    @Override
    public int getVideoWidth()
    {
        // The reported size is 0x0, so a caller that computes width divided by height must guard
        // against division by zero.
        return 0;
    }

    @Override
    public int getVideoHeight()
    {
        return 0;
    }

    @Override
    public double getPictureAspectRatio()
    {
        // Both aspect ratios are reported as 0, not 1.
        return 0;
    }

    @Override
    public double getSampleAspectRatio()
    {
        return 0;
    }

    @Override
    public double getCurrentBandwidth()
    {
        return 0;
    }

    @Override
    public String getAudioCodecName()
    {
        // The codec names and the redirected URL are null, so callers that dereference them need a
        // null check.
        return null;
    }

    @Override
    public String getVideoCodecName()
    {
        return null;
    }

    @Override
    public String getRedirectedUrl()
    {
        return null;
    }

    @Override
    public int stop()
    {
        return 0;
    }

    @Override
    public void reset()
    {
    }

    @Override
    public int start()
    {
        return 0;
    }

    @Override
    public Object getPlayer()
    {
        // There is no underlying player object, so callers unwrapping it get null.
        return null;
    }

    @Override
    public int getAudioDelay()
    {
        return 0;
    }

}
