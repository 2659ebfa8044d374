/*
 * News feed content item whose only added field is a feed URL.
 */
package de.briredex.ife.bc.model.content;

public class NewsfeedContentModel extends ContentItemModel
{
	public String FeedUrl;
}
