/*
 * Content fields for an app item: description, type, parameter and orientation.
 */
package de.briredex.ife.bc.model.content;

public class AppContentModel extends ContentItemModel
{
	public String Description;
	public String AppType;
	public String Parameter;
	public String Orientation;
}
