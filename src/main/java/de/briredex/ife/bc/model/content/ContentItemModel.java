/*
 * Base content type holding audio-language, genre and tag string arrays.
 */
package de.briredex.ife.bc.model.content;

public class ContentItemModel
{
	public String[] AudioLanguages;
	public String[] Genres;
	public String[] Tags;
}
