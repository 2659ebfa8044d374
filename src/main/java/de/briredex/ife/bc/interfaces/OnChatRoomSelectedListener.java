/*
 * Single callback that receives the selected chat room as a string.
 */
package de.briredex.ife.bc.interfaces;

public interface OnChatRoomSelectedListener {

	void OnSelectChatRoom(String chatRoom);
}
