package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

/**
 * Every single response json element from the Language feed is represented by this class.
 *
 */
public class LanguageModel {
	/**
	 * The language of the GUI
	 */
	public String guiLanguage;
	/**
	 * The language of the content
	 */
	public String feedLanguage;
	public String title;
	public String text;
	public String buttonText;
	public String resource;
	
	
	/**
	 * Logs the fields at debug level; the returned text is Object's default.
	 */
	@Override
	public String toString()
	{
		L.d(this.guiLanguage+" | "+this.feedLanguage+" | "+this.title+" | "+this.text+" | "+this.resource);
		return super.toString();
	}
	
	
}
