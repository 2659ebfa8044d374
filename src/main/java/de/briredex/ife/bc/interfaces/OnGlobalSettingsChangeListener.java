/*
 * Callbacks reporting when the AVoD, chat, news, PA or shop settings are switched on or off.
 */
package de.briredex.ife.bc.interfaces;

public interface OnGlobalSettingsChangeListener {
	void OnAVoDChanged(boolean enabled);
	void OnChatChanged(boolean enabled);
	void OnNewsChanged(boolean enabled);
	void OnPAChanged(boolean enabled);
	void OnShopChanged(boolean enabled);
}
