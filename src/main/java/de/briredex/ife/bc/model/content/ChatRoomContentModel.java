/*
 * Chat room content item that adds only a description.
 */
package de.briredex.ife.bc.model.content;

public class ChatRoomContentModel extends ContentItemModel
{
	public String Description;
}
