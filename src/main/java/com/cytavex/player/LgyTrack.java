package com.cytavex.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one media track by its type and its index within that type, with string metadata and a
 * list of variants.
 */
public class LgyTrack {
	
	//HSS specific metadata
	public static final String METADATA_LANGUAGE = "language"; //String
	public static final String METADATA_NAME = "name"; //String
	public static final String METADATA_ROLE = "role"; //String
	public static final String METADATA_ACCESSIBILITY = "accessibility"; //String
	
	
	
	public enum TrackType{
		TYPE_VIDEO,
		TYPE_AUDIO,
		TYPE_DATA,
		TYPE_SUBTITLE;
		
		/**
		 * Any id outside 0 to 3 is mapped to TYPE_VIDEO rather than raising an error.
		 */
		static TrackType fromId(int id){
			
			switch(id){
			case 0:
				return TYPE_VIDEO;
			case 1:
				return TYPE_AUDIO;
			case 2:
				return TYPE_DATA;
			case 3:
				return TYPE_SUBTITLE;
			}
			
			return TYPE_VIDEO;
		}
	};

	private final TrackType type;
	private final int index;
	
	/**
	 * Both collections are filled only through private methods, and the getters return the live
	 * instances rather than copies.
	 */
	private final Map<String, String> metadata = new HashMap<String, String>();
	private final List<TrackVariant> variants = new ArrayList<TrackVariant>();
	
	/**
	    index_track
	    Index of the track relative to its type (starting at 0),
		is related to an ISO media stream
	 */
	public LgyTrack(int track_type, int index_track ){
		type = TrackType.fromId(track_type);
		index = index_track;		
	}
	
	public LgyTrack(TrackType track_type, int index_track ){
		type = track_type;
		index = index_track;		
	}	
	
	/**
	 * Retrieve the track type (audio/video/data)
	 * @return
	 */
	public TrackType getType(){
		return type;
	}
	
	/**
	 * Get the index of the track
	 * @return
	 */
	public int getIndex(){
		return index;
	}
	
	private void addMetadata(String metaName, String metaValue){
		metadata.put(metaName, metaValue);
	}
	
	/**
	 * Retrieve a single metadata value as a string
	 * @param name of the metadata
	 * @return value of the metadata
	 */
	public String getMetadata(String name){
		return metadata.get(name);
	}
	
	/**
	 * Retrieve all metadata entries as a string->string map
	 * @return map of metadata
	 */
	public Map<String, String> getMetadatas() {
		return metadata;
	}
	
	private void addTrackVariant(TrackVariant variant){
		variants.add(variant);
	}
	
	/**
	 * Retrieve all variants of the tracks
	 * @return
	 */
	public List<TrackVariant> getTrackVariants(){
    	return variants;
    }
	
	@Override
	public String toString(){
		return "Track #" +index + " of type "+type+"\n" +
				"\tMetadata : " + metadata;
	}
		
}
