/*
 * Document reader item with a parameter, a description and an isExternal flag.
 */
package de.briredex.ife.bc.model.content;

public class DocumentReaderContentModel extends ContentItemModel
{
	public String Parameter;
	public String Description;
	public boolean isExternal;
}
