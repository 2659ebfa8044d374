/*
 * Holds the title, the subtitle and the genres, tags and audio languages of one content item, so
 * filters can test them. The three lists start null and are created on the first add. Values are
 * stored in lower case without duplicates, and lookups lower-case their argument, so matching
 * ignores case.
 */
package de.briredex.ife.bc.model;

import java.util.ArrayList;
import java.util.List;

public class FilterValueObject {
	private final String TITLE, SUBTITLE;
	private List<String> GENRES, TAGS, AUDIOLANGUAGE;
	
	public FilterValueObject(String title, String subtitle) {
		this.TITLE = title;
		this.SUBTITLE = subtitle;
	}
	
	public void addAudioLanguage(String audioLanguage) {
		if(AUDIOLANGUAGE==null)
			AUDIOLANGUAGE = new ArrayList<String>();
		// The argument must not be null, because it is lower-cased before the check. The same
		// holds for addTag and addGenre and the has methods.
		if(!AUDIOLANGUAGE.contains(audioLanguage.toLowerCase()))
			AUDIOLANGUAGE.add(audioLanguage.toLowerCase());
	}
	
	public void addTag(String tag) {
		if(TAGS==null)
			TAGS = new ArrayList<String>();
		if(!TAGS.contains(tag.toLowerCase()))
			TAGS.add(tag.toLowerCase());
	}
	
	public void addGenre(String genre) {
		if(GENRES==null)
			GENRES = new ArrayList<String>();
		if(!GENRES.contains(genre.toLowerCase()))
			GENRES.add(genre.toLowerCase());
	}
	
	public boolean hasGenre(String genre) {
		// Returns false while no genre was ever added, because the list is still null.
		return GENRES != null && GENRES.contains(genre.toLowerCase());
	}
	
	public boolean hasTag(String tag) {
		return TAGS != null && TAGS.contains(tag.toLowerCase());
	}
	
	public boolean hasAudioLanguage(String audioLanguage) {
		return AUDIOLANGUAGE != null && AUDIOLANGUAGE.contains(audioLanguage.toLowerCase());
	}
	
	public boolean matchTitle(String title) {
		// An empty or null value on either side never matches.
		if(TITLE==null || TITLE.length()<=0 || title==null || title.length()<=0)
			return false;
		// When both start with a letter, the whole strings must be equal apart from case. When
		// both start with a non-letter they match, so "#" matches "9 Songs". A letter against a
		// non-letter never matches.
		if((Character.isLetter(title.charAt(0)) && Character.isLetter(TITLE.charAt(0))))
			return TITLE.equalsIgnoreCase(title);
		else
			return (!Character.isLetter(title.charAt(0)) && !Character.isLetter(TITLE.charAt(0)));
	}
	
	public boolean matchSubTitle(String subtitle) {
		if(SUBTITLE==null || SUBTITLE.length()<=0 || subtitle==null || subtitle.length()<=0)
			return false;
		if((Character.isLetter(subtitle.charAt(0)) && Character.isLetter(SUBTITLE.charAt(0))))
			return SUBTITLE.equalsIgnoreCase(subtitle);
		else
			return (!Character.isLetter(subtitle.charAt(0)) && !Character.isLetter(SUBTITLE.charAt(0)));
	}
	
	public List<String> getGenres() {
		// May return null and returns the live list, which is the same for getTags and
		// getAudioLanguages.
		return GENRES;
	}
	
	public List<String> getTags() {
		return TAGS;
	}
	
	public List<String> getAudioLanguages() {
		return AUDIOLANGUAGE;
	}
	
	public String getSubtitle() {
		return SUBTITLE;
	}
	
	public String getTitle() {
		return TITLE;
	}
}
