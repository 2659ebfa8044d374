/*
 * E-book item whose page amount defaults to 0 and file name to empty.
 */
package de.briredex.ife.bc.model.content;

public class EBookContentModel extends ContentItemModel
{
	public int PageAmount = 0;
	public String FileName = "";
}
