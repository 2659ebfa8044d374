/*
 * Plain holder for one news feed entry's text fields and image link.
 */
package de.briredex.ife.bc.model;

public class NewsFeedItemModel { 
	public String title;
	public String summary;
	public String date;
	public String time;
	public String imageLink; 
}
