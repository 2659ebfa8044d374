/*
 * Per-video state keyed by an id: player position, duration, state and manifest, audio and text
 * track choices, and the kind of video playing. The four kind flags are private. Each setAs method
 * sets its own flag and clears the other three, so at most one is true, and a new instance has all
 * four false. setVideoType maps a fragment type onto one of those setters.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.enums.EnumVideoFragmentType;
import de.briredex.ife.bc.enums.VideoState;

public class VideoStateModel extends BaseStateModel{
	///////////////////////////////////////////////////////////////////////////////////////////
	/////				INTERNAL USE				//////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	// Video Player state
	public long videoPosition = 0;
	public long videoDuration = 0;
	public VideoState videoState = VideoState.PREPARING;
	public ManifestModel videoPlayerManifest;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	/////				PASS BETWEEN SCREENS		/////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	private boolean isTrailer = false;
	private boolean isRegularVideo = false;
	private boolean isForcedVideo = false;
	private boolean isAdvertisementVideo = false;
	
	// Caption related
	public int selectedAudioIndex = 0;
	/**
	 * Starts at -1, outside any valid list index, whereas the audio index starts at 0.
	 */
	public int selectedTextIndex = -1;
	public boolean textSelectedByUser = false;
	public boolean audioSelectedByUser = false;

	public String ID;
	
	
	public VideoStateModel(String id){
		this.ID = id;
	}
	
	public boolean isTrailer(){
		return isTrailer;
	}
	
	public void setAsTrailer(){
		this.isTrailer = true;
		this.isAdvertisementVideo = false;
		this.isRegularVideo = false;
		this.isForcedVideo = false;
	}
	
	public boolean isRegularVideo(){
		return isRegularVideo;
	}
	
	public void setAsRegularVideo(){
		this.isRegularVideo = true;
		this.isTrailer = false;
		this.isAdvertisementVideo = false;
		this.isForcedVideo = false;
	}
	
	public boolean isForcedVideo(){
		return isForcedVideo;
	}
	
	public void setAsForcedVideo(){
		this.isForcedVideo = true;
		this.isRegularVideo = false;
		this.isTrailer = false;
		this.isAdvertisementVideo = false;
	}
	
	public boolean isAdvertisementVideo(){
		return isAdvertisementVideo;
	}
	
	public void setAsAdvertisementVideo(){
		this.isAdvertisementVideo = true;
		this.isRegularVideo = false;
		this.isTrailer = false;
		this.isForcedVideo = false;
	}
	
	/**
	 * isTrailer is a boxed Boolean that is unboxed only in the VIDEO case, so a null there throws
	 * NullPointerException. Example: (VIDEO, true) marks a trailer, while (FORCED_VIDEO, true)
	 * marks forced video and ignores the flag.
	 */
	public void setVideoType(EnumVideoFragmentType videoType, Boolean isTrailer){
		switch (videoType) {
			case VIDEO:
				if (isTrailer)
					this.setAsTrailer();
				else
					this.setAsRegularVideo();
				break;
			case FORCED_VIDEO:
				this.setAsForcedVideo();
				break;
			case ADVERTISEMENT:
				this.setAsAdvertisementVideo();
				break;
			// Any other fragment type is treated as regular video.
			default:
				this.setAsRegularVideo();
				break;
		}
	}
}
