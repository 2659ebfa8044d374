/*
 * Holds a media manifest: a stream list, a URL, a protection flag and DRM data. It can split the
 * streams by type. Streams are grouped by comparing StreamType with "video", "audio" or "text"
 * without regard to case. Each stream must have a non-null StreamType for these filters. The
 * language lookups search only the filtered audio or text lists.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Every single response json element from the Manifest is represented by this class
 *
 */
public class ManifestModel
{
	
	public List<StreamModel> Streams = new ArrayList<StreamModel >();
	
	public List<StreamModel> getAudioStreams()
	{
		// Builds a fresh list on each call, so the result is a snapshot and changing it leaves
		// Streams untouched.
		List<StreamModel> audioStreams = new ArrayList<StreamModel>();
		for(StreamModel model : Streams)
			if(model.StreamType.equalsIgnoreCase(StreamTypeAudio))
				audioStreams.add(model);
		
		return audioStreams;
	}
	
	public List<StreamModel> getVideoStreams()
	{
		List<StreamModel> videoStreams = new ArrayList<StreamModel>();
		for(StreamModel model : Streams)
			if(model.StreamType.equalsIgnoreCase(StreamTypeVideo))
				videoStreams.add(model);
		
		return videoStreams;
	}
	
	public List<StreamModel> getTextStreams()
	{
		List<StreamModel> textStreams = new ArrayList<StreamModel>();
		for(StreamModel model : Streams)
			if(model.StreamType.equalsIgnoreCase(StreamTypeText))
				textStreams.add(model);
		
		return textStreams;
	}
	
	public StreamModel getModelByLanguageOfTextStream(String languageCode) {
		List<StreamModel> list = getTextStreams();
		for(StreamModel model : list) {
			// Streams without a language are skipped. The first stream whose language matches
			// without regard to case wins, and null means there is no match.
			if(model.Language != null && model.Language.equalsIgnoreCase(languageCode))
				return model;
		}
		return null;
	}
	
	public StreamModel getModelByLanguageOfAudioStream(String languageCode) {
		List<StreamModel> list = getAudioStreams();
		for(StreamModel model : list) {
			if(model.Language != null && model.Language.equalsIgnoreCase(languageCode))
				return model;
		}
		return null;
	}
	
	public String DRMData;
	public String DRMToken;
	public String Url;
	public boolean IsProtected;
	public static final String StreamTypeVideo = "video";
	public static final String StreamTypeAudio = "audio";
	public static final String StreamTypeText = "text";
	
	@Override
	public String toString()
	{
		// Each count here rebuilds its filtered list. The method returns the default Object
		// string, not this summary.
		L.i(this.getClass().getSimpleName(), "manifest "+
						"\nurl["+this.Url+"] "+
						"\nprotected["+this.IsProtected+"] "+
						"\nDRMData["+this.DRMData+"] "+
						"\nDRMToken["+this.DRMToken+"] "+
						"\naudio["+this.getAudioStreams().size()+"] "+
						"\nvideo["+this.getVideoStreams().size()+"] "+
						"\ntext["+this.getTextStreams().size()+"]"
						);
		return super.toString();
	}
}
