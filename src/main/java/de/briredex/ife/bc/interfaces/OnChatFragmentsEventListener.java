/*
 * Callbacks for chat flow steps: disclaimer accepted or canceled, chat room created or joined,
 * chat closed, join canceled.
 */
package de.briredex.ife.bc.interfaces;

public interface OnChatFragmentsEventListener {

	void OnDisclaimerAccepted();

	void OnDisclaimerCanceled();

	void OnCreateMyChatCompleted();

	void OnJoinToMyChatRoomCompleted();

	void OnJoinToChatRoomCompleted();

	void OnChatClosed();

	void OnJoinCanceled();
}
